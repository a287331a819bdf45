package com.velrinor.upload.stubs;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Groups;

/**
 * Stand-in for the system's contacts provider (authority "com.android.contacts"): contacts
 * (Contacts.CONTENT_URI), their phone numbers (Phone.CONTENT_URI, "data/phones") and contact
 * groups (Groups.CONTENT_URI), with the ContactsContract column names. Like the real provider it
 * sets a contact's last-updated timestamp whenever the contact or one of its numbers is written,
 * a change of a number notifies the contacts' observers too, and a deleted contact's numbers
 * are deleted with it.
 */
public class ContactsProviderStub extends StubProvider {

    private long lastTimestamp;

    @Override
    protected String[] schema() {
        return new String[] {
                "CREATE TABLE contacts (" + Contacts._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Contacts.DISPLAY_NAME + " TEXT, " + Contacts.PHONETIC_NAME + " TEXT, "
                        + Contacts.CONTACT_LAST_UPDATED_TIMESTAMP + " INTEGER, "
                        + Contacts.TIMES_CONTACTED + " INTEGER DEFAULT 0)",
                "CREATE TABLE phones (" + Phone._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Phone.CONTACT_ID + " INTEGER, " + Phone.NUMBER + " TEXT)",
                "CREATE TABLE groups (" + Groups._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                        + Groups.TITLE + " TEXT)" };
    }

    @Override
    protected String table(Uri uri) {
        switch (uri.getPath()) {
            case "/contacts":
                return "contacts";
            case "/data/phones":
                return "phones";
            case "/groups":
                return "groups";
            default:
                return null;
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if ("contacts".equals(table(uri))) {
            row.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, timestamp());
        }
        Uri inserted = super.insert(uri, row);
        if (inserted != null && "phones".equals(table(uri))) {
            touchContactsOf(Phone._ID + " = ?", new String[] { inserted.getLastPathSegment() });
        }
        return inserted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues row = new ContentValues(values);
        if ("contacts".equals(table(uri))) {
            row.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, timestamp());
        }
        int count = super.update(uri, row, selection, selectionArgs);
        if (count > 0 && "phones".equals(table(uri))) {
            touchContactsOf(selection, selectionArgs);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        if ("phones".equals(table(uri))) {
            touchContactsOf(selection, selectionArgs);
        }
        if ("contacts".equals(table(uri))) {
            // a deleted contact's numbers go with it
            db().delete("phones", Phone.CONTACT_ID + " IN (SELECT " + Contacts._ID + " FROM contacts"
                    + (selection == null ? "" : " WHERE " + selection) + ")", selectionArgs);
        }
        return super.delete(uri, selection, selectionArgs);
    }

    /** Sets a new timestamp on the contacts of the phone rows that the selection names. */
    private void touchContactsOf(String phoneSelection, String[] args) {
        ContentValues touched = new ContentValues();
        touched.put(Contacts.CONTACT_LAST_UPDATED_TIMESTAMP, timestamp());
        try (Cursor phones = db().query("phones", new String[] { Phone.CONTACT_ID }, phoneSelection,
                args, null, null, null)) {
            while (phones.moveToNext()) {
                db().update("contacts", touched, Contacts._ID + " = ?",
                        new String[] { phones.getString(0) });
            }
        }
        notifyChange(Contacts.CONTENT_URI);
    }

    /** The time now, always later than the last one given. */
    private synchronized long timestamp() {
        lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
        return lastTimestamp;
    }
}
