/*
 * Kinds of one-time-password token a profile can be set to.
 */
package se.selvero;

public enum OTPType {
	IPT,
	HOTP
}
