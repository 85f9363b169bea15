/*
 * Declares handlers for group and group-member operations, and each one returns success without
 * reading input or calling any service.
 */
package com.pelvirio.bpms.adminweb.api.uga;

import com.pelvirio.bpms.web.ActionSupport;

public class QgroupAction extends ActionSupport {
	public String add() {
		return "success";
	}

	public String delete() {
		return "success";
	}

	public String update() {
		return "success";
	}

	public String list() {
		return "success";
	}

	public String addUser() {
		return "success";
	}

	public String deleteUser() {
		return "success";
	}

	public String updateUser() {
		return "success";
	}

	public String listUser() {
		return "success";
	}

	public String listGroup() {
		return "success";
	}
}
