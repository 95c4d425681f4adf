package com.valnozo.android.viewtrip;

import android.content.res.Resources;

import java.util.ArrayList;

/**
 * One address-book contact with its email addresses, built up row by row from the contacts
 * provider (see ActivityShare.loadContacts).
 */
public class AddressBookContact {

	private String name;
	private final ArrayList<String> emails = new ArrayList<String>();

	/**
	 * Contacts are told apart by object identity, so neither contactId nor res is kept.
	 */
	public AddressBookContact(long contactId, String displayName, Resources res) {
		this.name = displayName;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Never null. In the order added, without nulls or repeats.
	 */
	public ArrayList<String> getEmails() {
		return emails;
	}

	public void addEmail(String email) {
		if (email != null && !emails.contains(email)) {
			emails.add(email);
		}
	}
}
