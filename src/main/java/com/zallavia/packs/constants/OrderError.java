/*
 * Defines the fixed set of order outcomes, each pairing a numeric code with a message. SUCCESS
 * carries 200, the failures carry codes from 401 to 445, and ERROR_500 covers an unknown error. A
 * result is read back through getCode and getMessage.
 */
package com.zallavia.packs.constants;

public enum OrderError {
	/**
	 * The codes are not contiguous, since 404 and 413 to 415 have no constant. A code therefore
	 * cannot be worked out from ordinal(), and finding the constant for a code means scanning
	 * values().
	 */
	SUCCESS(200,"Success"),
	ERROR_401(401,"company Name field is missing"),
	ERROR_402(402,"customerId field is missing"),
	ERROR_403(403,"orderReferenceNumber field is missing"),
	ERROR_405(405,"userFirstName field is missing"),
	ERROR_406(406,"userLastName field is missing"),
	ERROR_407(407,"userEmail field is missing"),
	ERROR_408(408,"userPhoneNumber field is missing"),
	ERROR_409(409,"typeOfPurchase field is missing"),
	ERROR_410(410,"skuCode field is missing"),
	ERROR_411(411,"multiple fields are missing"),
	ERROR_412(412,"actionType field is missing"),
	ERROR_416(416,"User email not matching Acmecom Customer ID in our database"),
	ERROR_417(417,"Existing customer cannot do a new purchase"),
	ERROR_418(418,"New customer cannot do an upgrade"),
	ERROR_419(419,"New customer cannot do a downgrade"),
	ERROR_420(420,"New customer cannot Add_Pack"),
	ERROR_421(421,"New customer cannot Remove_Pack"),
	ERROR_422(422,"New customer cannot suspend"),
	ERROR_423(423,"New customer cannot cancel"),
	ERROR_424(424,"New purchase has to be a base pack"),
	ERROR_425(425,"Upgrade has to be to a new base pack"),
	ERROR_426(426,"Upgrade cannot be to the same base pack"),
	ERROR_427(427,"Downgrade has to be a new base pack"),
	ERROR_428(428,"Downgrade cannot be to the same base pack"),
	ERROR_429(429,"Add_Pack is possible only with an Add-on pack"),
	ERROR_430(430,"Add-on pack incompatible with base pack"),
	ERROR_431(431,"Remove_Pack is possible only with Add-on packs that have been previously added"),
	ERROR_432(432,"Suspend is possible only with Base packs that have been previously added"),
	ERROR_433(433,"Cancel is possible only with Base packs that have been previously added"),
	ERROR_434(434,"SKU does not exists"),
	ERROR_435(435,"Upgrade cannot be to a lower base pack"),
	ERROR_436(436,"Downgrade cannot be to a higher base pack"),
	ERROR_437(437,"Managed data Add-on pack limit already reached"),
	ERROR_438(438,"User threshold will be exceeded by adding Add-on pack"),
	ERROR_439(439,"Downgrade from UB to MG is disallowed"),
	ERROR_440(440,"Required license is not available for this environment"),
	ERROR_441(441,"Invalid token passed"),
	ERROR_442(442,"New customer cannot resume"),
	ERROR_443(443,"Resume is possible only with Base packs that have been previously added"),
	ERROR_444(444,"Add-on pack is not supported for a free base pack"),
	ERROR_445(445,"Customer cannot have more than one active base pack"),
	ERROR_500(500,"Error unknown");

/**
 * Both fields are final and are set once per constant in the constructor, so each constant's code
 * and message stay fixed.
 */
private final int code;
private final String message;

/**
 * An enum constructor is implicitly private, so these values can only come from the constant list
 * above.
 */
OrderError(int code, String msg){
        this.code = code;
        this.message = msg;
}

/**
 * Each constant's name embeds the same number that this method returns; for example, ERROR_430
 * gives 430, while SUCCESS gives 200.
 */
public int getCode(){
	return this.code;
}

public String getMessage(){
	return this.message;
}
}
