/*
 * Lists API error kinds with five-digit codes whose first digit groups them: 1 for invalid input
 * fields, 2 for user, group, membership and other record conflicts, 3 for license and quota
 * limits, and 4 for workitem states. A static BiMap links each code to its constant name. Because
 * of this link, a constraint message written as a constant name, such as "InvalidEmail", can be
 * turned back into its code, "10005", through map.inverse().
 */
package com.pelvirio.bpms.api;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;

public enum ErrorCode {

	Validation("10000"),
	
	InvalidId("10001"),
    
	InvalidQuserId("10002"),
    
	InvalidQgroupId("10003"),
    
	InvalidName("10004"),
    
	InvalidEmail("10005"),
    
	InvalidPassword("10006"),
    
	InvalidDelegateQuserId("10007"),
    
    InvalidDelegateQgroupId("10008"),
    
    InvalidParentQgroupId("10009"),
    
    InvalidRole("10010"),
    
    InvalidActivityId("10011"),

    InvalidStart("10012"),
    
    InvalidLimit("10013"),
    
    InvalidProcessInstanceId("10014"),
    
    QuserExists("20001"),
    
	QuserDoesNotExist("20002"),
	
	QgroupExists("20003"),
	
	QgroupDoesNotExist("20004"),
	
	MembershipExists("20005"),
    
	MembershipDoesNotExist("20006"),
	
	DelegateDoesNotExist("20007"),
	
	NoneSystemAdministrator("20008"),
    
	ParentQgroupUndeletable("20009"),
    
    RootQgroupUndeletable("20010"),
    
    LoopedOrganization("20011"),
    
    ActivityDoesNotExist("20012"),
    
    ParentQgroupDoesNotExist("20013"),
    
    DelegateIsSameWithDeletingQuser("20014"),
    
    NeedDelegate("20015"),
    
    ProcessInstanceDoesNotExist("20016"),
    
    License("30000"),
    
    InvalidLicenseFile("30001"),
    
    DuplicateLicense("30002"),
    
    UserInfoMismatch("30003"),
    
    InstanceNumberExceeding("30004"),
    
    UserNumberExceeding("30005"),
    
    FileRepositorySizeExceeding("30006"),
    
    OverQuota("30007"),
    
    NeedToAcceptOtherWorkitems("40000"),
    
    WorkitemIsNotOffered("40001"),
    
    WorkitemStatusAlreadyChanged("40002"),
    
    WorkitemDoesNotExist("40003"),
    
    ;
    
	private String code;
    /**
     * Keys are codes and values are constant names. A BiMap put silently replaces the value on a
     * repeated key, so a duplicated code here would drop the earlier constant from the map.
     */
    public static BiMap<String, String> map = HashBiMap.create(); 
	
	ErrorCode(String code) {
        this.code = code;
    }
	

    public String getCode() {
        return this.code;
    }

    static {
        // Runs after all constants exist, filling map once when the enum class loads.
        for (ErrorCode error : ErrorCode.values()) {
            map.put(error.code, error.toString());
        }
    }
}
