/*
 * Enumerates three notification kinds: regular, active and not-received check.
 */
package org.sysalio.radioapp.enums;

public enum NotificationTypes {
    Regular,
    Active,
    NotReceivedCheck
}
