/*
 * Reads every phone entry from the contacts provider into a map keyed by normalized number,
 * closing the cursor even when reading fails.
 */
package com.galsabex.ski.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.HashMap;

/**
 * 读取手机通讯录
 */
public class ContactUtil {
	/**
	 * 手机号 -> 联系人姓名. Numbers keep their digits only, without an 86 country prefix, the form
	 * usernames have: "+86 138-0000-0000" gives "13800000000". Empty when there are no contacts.
	 */
	public static HashMap<String, String> getPhoneContacts(Context context) {
		HashMap<String, String> map = new HashMap<>();
		ContentResolver resolver = context.getContentResolver();
		String[] projection = {ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME};
		Cursor cursor = resolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, null, null, null);
		if (cursor == null) {
			return map;
		}
		try {
			while (cursor.moveToNext()) {
				String number = cursor.getString(0);
				if (number == null) {
					continue;
				}
				String phone = number.replaceAll("\\D", "");
				// Only a 13-digit number starting with 86 loses the prefix, so 8613800000000
				// becomes 13800000000 while other lengths keep their digits as they are.
				if (phone.length() == 13 && phone.startsWith("86")) {
					phone = phone.substring(2);
				}
				if (phone.length() > 0) {
					// A number listed twice keeps the name of the last row read.
					map.put(phone, cursor.getString(1));
				}
			}
		} finally {
			cursor.close();
		}
		return map;
	}
}
