// Stand-in for Google Play services' Api: an API a client is built with (the stand-in's client serves them all).
package com.google.android.gms.common.api;

public final class Api {
}
