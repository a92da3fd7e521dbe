/*
 * Exercises the static manage store of four ints per id. Records are written with set and read
 * back through load and getElement, they survive close and reopen, and they follow begin, commit
 * and rollback. The after hook closes the store, so each test opens it afresh.
 */
package com.telvaza.app.manage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ManageTest {
    /**
     * getElement reads from whatever the last load left, so this loads first and then reads all
     * four slots.
     */
    private static int[] load(int id) {
        manage.load(id);
        return new int[] { manage.getElement(0), manage.getElement(1), manage.getElement(2), manage.getElement(3) };
    }

    @After
    public void close() {
        manage.close();
    }

    @Test
    public void recordsAreInsertedUpdatedAndReadBack() {
        manage.open(Robolectric.setupActivity(Activity.class));
        // Writing new id 5 returns 5, and overwriting it returns 1.
        assertEquals(5, manage.set(5, 1, 2, 3, 4));
        assertEquals(1, manage.set(5, 10, 20, 30, 40));
        assertArrayEquals(new int[] { 10, 20, 30, 40 }, load(5));
        // An id never written reads back as four zeros.
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, load(6));

        manage.close();
        // While closed, set returns -1 and load gives zeros, but the stored record comes back
        // after reopening.
        assertEquals(-1, manage.set(5, 7, 7, 7, 7));
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, load(5));
        manage.open(Robolectric.setupActivity(Activity.class));
        assertArrayEquals(new int[] { 10, 20, 30, 40 }, load(5));
    }

    @Test
    public void transactionsCommitOrRollBack() {
        manage.open(Robolectric.setupActivity(Activity.class));
        manage.begin();
        manage.set(1, 1, 1, 1, 1);
        manage.set(2, 2, 2, 2, 2);
        manage.rollback();
        assertArrayEquals(new int[] { 0, 0, 0, 0 }, load(1));

        manage.begin();
        manage.set(1, 1, 1, 1, 1);
        manage.commit();
        manage.begin();
        manage.set(1, 9, 9, 9, 9);
        // Only the uncommitted 9s are undone; the committed 1s remain.
        manage.rollback();
        assertArrayEquals(new int[] { 1, 1, 1, 1 }, load(1));
    }
}
