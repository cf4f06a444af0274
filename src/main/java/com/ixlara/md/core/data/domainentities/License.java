package com.ixlara.md.core.data.domainentities;

/**
 * A licence as the server issues it and the app stores it (type code, expiration, value).
 */
public class License extends BaseLicense {

	public License() {
		super();
	}

	/** How many devices the licence covers (0 or null: no limit given). */
	public Integer scope;
}
