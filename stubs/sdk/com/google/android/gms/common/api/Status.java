// Stand-in for Play services' Status: the opaque outcome a PendingResult hands on.
package com.google.android.gms.common.api;

public final class Status {
}
