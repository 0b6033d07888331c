// Stand-in for Megvii's face-verification SDK: the local files of a detection, which this stand-in never makes.
package com.megvii.lv5.sdk.bean;

public class MegliveLocalFileInfo {
}
