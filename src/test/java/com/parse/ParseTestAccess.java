/*
 * Gives tests reach into package-private Parse state, so a test can reset Parse between runs or
 * make a fetched object look unfetched.
 */
package com.parse;

/**
 * Robolectric gives each test a new Application but keeps Parse's statics, and a second
 * Parse.initialize only logs and keeps the first context, datastore and user: tests reset Parse
 * first through its package-private teardown.
 */
public final class ParseTestAccess {
  private ParseTestAccess() {}

  public static void reset() {
    Parse.destroy();
    // Clears the local datastore setting too, so an earlier test's choice does not carry over to
    // the next initialize.
    Parse.disableLocalDatastore();
  }

  /** Drops a fetched object from the datastore's memory, as if its fetch had not landed yet. */
  public static void forget(ParseObject object) {
    Parse.getLocalDatastore().unregisterObject(object);
  }
}
