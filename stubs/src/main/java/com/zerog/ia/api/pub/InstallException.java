package com.zerog.ia.api.pub;

/**
 * Stand-in for the installer's API: only the members this project calls.
 * Thrown by a custom code action to stop the installer.
 */
public class InstallException extends Exception {
}
