package com.zenneren.chat;

public final class BuildConfig { public static final boolean DEBUG = Boolean.parseBoolean("true");
  public static final String APPLICATION_ID = "com.zenneren.chat.debug";
  public static final String BUILD_TYPE = "debug";
  public static final int VERSION_CODE = 9;
  public static final String VERSION_NAME = "0.1.7-test";
  public static final String RELEASE_NOTES = "Радіо та релакс працюють із заблокованим екраном і при згортанні застосунку.\nКерування відтворенням у шторці, на екрані блокування та в мініплеєрі.\nТаймер сну радіо: 15, 30, 60, 90 або 120 хвилин.\nТаймер релаксу працює в Android, збережено мікси й плавне затихання.\nПауза при дзвінках та відключенні навушників.";
}
