package com.dallelix.victory;

/** Automatically generated file. DO NOT MODIFY */
public final class Manifest {
  /**
   * Holds the custom permission string for C2D_MESSAGE, built from the application ID.
   */
  public static final class permission {
    public static final String C2D_MESSAGE="com.dallelix.victory.permission.C2D_MESSAGE";
  }
}
