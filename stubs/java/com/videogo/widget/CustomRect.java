/* Stand-in for the camera cloud SDK's zoom rectangle (com.videogo): the type CustomTouchListener reports. */
package com.videogo.widget;

public class CustomRect {
}
