/*
 * Turns one business card into the ContentProviderOperation list that adds it to the device
 * contacts as a new raw contact with one data row per present field. Every data row takes its
 * RAW_CONTACT_ID from the result at index 0, so the list works only when it is applied as one
 * batch with the raw-contact insert kept first. Null fields add no row.
 */
package com.pritedex.service;

import android.content.ContentProviderOperation;
import android.content.res.Resources;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Note;
import android.provider.ContactsContract.CommonDataKinds.Organization;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.provider.ContactsContract.CommonDataKinds.Website;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import com.pritedex.domain.BusinessCard;

import java.util.ArrayList;

public class ContactsService {

	/**
	 * The operations that insert the card as a new raw contact: the raw contact first, then its
	 * data rows, which refer back to it. Null fields add no row.
	 */
	public static ArrayList<ContentProviderOperation> generateContact(BusinessCard bc, Resources res) {
		ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
		// With a null account type and name, the raw contact is bound to no account. This insert
		// must stay at index 0 because newData refers back to that index.
		ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
				.withValue(RawContacts.ACCOUNT_TYPE, null)
				.withValue(RawContacts.ACCOUNT_NAME, null)
				.build());

		// One name row is added if either part is present. A missing part is written as a null
		// value in that row.
		if (bc.getName() != null || bc.getSurname() != null) {
			ops.add(newData(StructuredName.CONTENT_ITEM_TYPE)
					.withValue(StructuredName.GIVEN_NAME, bc.getName())
					.withValue(StructuredName.FAMILY_NAME, bc.getSurname())
					.build());
		}
		// Each phone gets its own contact type here, work, mobile, other and work fax, whereas the
		// vCard export labels all three phones as work voice.
		addPhone(ops, bc.getPhone1(), Phone.TYPE_WORK);
		addPhone(ops, bc.getPhone2(), Phone.TYPE_MOBILE);
		addPhone(ops, bc.getPhone3(), Phone.TYPE_OTHER);
		addPhone(ops, bc.getFax(), Phone.TYPE_FAX_WORK);
		if (bc.getEmail() != null) {
			ops.add(newData(Email.CONTENT_ITEM_TYPE)
					.withValue(Email.DATA, bc.getEmail())
					.withValue(Email.TYPE, Email.TYPE_WORK)
					.build());
		}
		if (bc.getSite() != null) {
			ops.add(newData(Website.CONTENT_ITEM_TYPE)
					.withValue(Website.URL, bc.getSite())
					.withValue(Website.TYPE, Website.TYPE_WORK)
					.build());
		}
		// Firm and position share one organization row, so either one alone still creates the row.
		if (bc.getFirm() != null || bc.getPosition() != null) {
			ops.add(newData(Organization.CONTENT_ITEM_TYPE)
					.withValue(Organization.COMPANY, bc.getFirm())
					.withValue(Organization.TITLE, bc.getPosition())
					.withValue(Organization.TYPE, Organization.TYPE_WORK)
					.build());
		}
		if (bc.getCity() != null || bc.getCountry() != null) {
			ops.add(newData(StructuredPostal.CONTENT_ITEM_TYPE)
					.withValue(StructuredPostal.CITY, bc.getCity())
					.withValue(StructuredPostal.COUNTRY, bc.getCountry())
					.withValue(StructuredPostal.TYPE, StructuredPostal.TYPE_WORK)
					.build());
		}
		// Passing true means the personal comment always goes into the contact's note, while the
		// vCard export includes it only on request. A null note means there was nothing to write.
		String note = bc.getNote(true, res);
		if (note != null) {
			ops.add(newData(Note.CONTENT_ITEM_TYPE).withValue(Note.NOTE, note).build());
		}
		// The logo bytes are stored as the contact photo just as they are, with no scaling here.
		if (bc.getLogo() != null) {
			ops.add(newData(Photo.CONTENT_ITEM_TYPE).withValue(Photo.PHOTO, bc.getLogo()).build());
		}
		return ops;
	}

	/**
	 * A null number adds nothing, so phone slots without a number leave no empty rows.
	 */
	private static void addPhone(ArrayList<ContentProviderOperation> ops, String number, int type) {
		if (number != null) {
			ops.add(newData(Phone.CONTENT_ITEM_TYPE)
					.withValue(Phone.NUMBER, number)
					.withValue(Phone.TYPE, type)
					.build());
		}
	}

	/** A data row of the given kind for the raw contact that the first operation inserts. */
	private static ContentProviderOperation.Builder newData(String mimeType) {
		// withValueBackReference fills RAW_CONTACT_ID from the result of operation 0 when the
		// batch runs, because the new raw contact's id is not known while the list is being built.
		return ContentProviderOperation.newInsert(Data.CONTENT_URI)
				.withValueBackReference(Data.RAW_CONTACT_ID, 0)
				.withValue(Data.MIMETYPE, mimeType);
	}
}
