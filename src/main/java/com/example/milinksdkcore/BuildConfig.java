package com.example.milinksdkcore;

public final class BuildConfig {
  public static final boolean debugMode = true;
}
