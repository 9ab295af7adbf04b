package com.landeria.onepassword.item;

/**
 * Java assigns ordinal() values by declaration order, so inserting or reordering constants changes
 * the ordinal values that any code storing or comparing them relies on.
 */
public enum ItemPropertyType {
	//Standard type.
	STD,
	//Blank value
	BLANK,
	//Standard phone type
	PHONE,
	//Standard email type
	EMAIL,
	//Standard link type
	LINK,
	//Standard Multi-line text type
	COMMENT,
	//Standard Date type
	DATE,
	//Basic single line of text
	COMMENT_INLINE,
	//Basic number field
	NUMBER,
	//Password with number option
	PWD_NUMBER,
	//Password with number option and without generator
	PWD_NUMBER_NO_GENERATOR,
	//Basic amount field
	AMOUNT,
	//Basic password field
	PWD,
	//Basic password field without generator
	PWD_NO_GENERATOR,
	//Basic password field without generator (B5)
	PWD_B5_NO_GENERATOR,
	//Credit card number
	CCARD,
	//Type field.
	TYPE,
	//COuntry field
	COUNTRY,
	//Bank type field.
	BANK_TYPE,
	//Wireless type field security.
	WIRELESS_SECURITY_TYPE,
	//Sex field
	SEX,
	//Two choices: yes/no
	YESNO,
	//Authorization method.
	AUTH_MTHD,
	//POP type
	POP_TYPE,
	//Database type.
	DB_TYPE,
	//Account type.
	ACCT_TYPE,
	//Section header type
	SECTION_HEADER,
	//Webform extended fields: extended field driver.
	WEBFORM_EXTENED_FLD_DRIVER,
	//Generic attachment type field
	ATTACHMENT,
	//Time one time password field
	TOTP
}
