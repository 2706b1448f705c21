package se.talromex.common;

/**
 * valueOf is case-sensitive, so "email" does not match EMAIL.
 */
public enum InvoiceDeliveryMethod {
	LETTER,
	EMAIL,
	SMS,
	EINVOICE,
	PRINTSERVICE,
	CASHINVOICE,
	MANUAL		// When the invoice is printed from the client or quickbooks or some third party system.
}
