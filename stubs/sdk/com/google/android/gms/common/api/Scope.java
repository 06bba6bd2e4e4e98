// Stand-in for Play services' Scope: an opaque permission a client asks for.
package com.google.android.gms.common.api;

public final class Scope {
}
