package com.example.nextgoal;

public final class Manifest {
  /**
   * Permission name required of senders in VisibleFragment.
   */
  public static final class permission {
    public static final String PRIVATE = "com.example.nextgoal.PRIVATE";
  }
}
