// Stand-in for StartApp's ad SDK: an ad, of which this stand-in never has one.
package com.startapp.android.publish;

public class Ad {
}
