/*
 * Pins the local database rules that other screens rely on: duplicate notes are refused, a known
 * user id keeps its first row, and droptables empties every table. A fresh adapter is opened
 * before each test and closed after it.
 */
package com.car.chat;

import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The local store's rules that the chat, push and car screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class NotesDbAdapterTest {
	private NotesDbAdapter db;

	@Before
	public void setUp() {
		db = new NotesDbAdapter(RuntimeEnvironment.getApplication()).open();
	}

	@After
	public void tearDown() {
		db.close();
	}

	@Test
	public void notesRefuseDuplicatesAndTakeNextLaterTime() {
		db.createNote(0, 5, "c", 10, 0, 400);
		assertTrue(db.createNote(1, 5, "b", 50, 0, 200) > 0);
		// Same values as the note above except the time, so it is a duplicate and createNote
		// returns -1.
		assertEquals(-1, db.createNote(1, 5, "b", 70, 0, 200));
		db.createNote(1, 5, "d", 99, 0, 300);
		db.createNote(1, 5, "a", 90, 0, 150);
		Cursor c = db.fetchMessages(5);
		String notes = "";
		while (c.moveToNext())
			notes += c.getString(1) + c.getLong(3) + " ";
		c.close();
		// a was created with time 90, but its last value 150 is below b's 200, so it reads back
		// with b's time 50. Rows come back ordered by that column, giving c10 a50 b50 d99.
		assertEquals("c10 a50 b50 d99 ", notes);
	}

	@Test
	public void knownUserIsKept() {
		assertEquals(7, db.createUser(7, "Ann", "", "AB1", "Kia", 0));
		// A second createUser with id 7 returns -2, and the single row keeps Ann's name, plate and
		// last value.
		assertEquals(-2, db.createUser(7, "Bob", "", "CD2", "Ford", 3));
		Cursor c = db.fetchUsers();
		assertTrue(c.moveToFirst());
		assertEquals("Ann AB1 0 1", c.getString(1) + " " + c.getString(3) + " " + c.getInt(5) + " " + c.getCount());
		c.close();
	}

	@Test
	public void droptablesEmptiesAllTables() {
		db.createCar("AB1", "Kia");
		db.createCar("CD2", "Ford");
		assertEquals(2, db.getCarsCount());
		// droptables returns false when only the car table has rows, yet it still empties that
		// table.
		assertFalse(db.droptables());
		assertEquals(0, db.getCarsCount());
		db.createCar("AB1", "Kia");
		db.createUser(7, "Ann", "", "", "", 0);
		db.createNote(1, 7, "hi", 10, 0, 10);
		// It returns true when cars, users and notes all have rows, and afterwards all three are
		// empty.
		assertTrue(db.droptables());
		assertEquals(0, db.getCarsCount() + rows(db.fetchUsers()) + rows(db.fetchMessages(7)));
	}

	/**
	 * Reads the count and then closes the cursor, so callers can pass a fresh query inline.
	 */
	private static int rows(Cursor c) {
		int n = c.getCount();
		c.close();
		return n;
	}
}
