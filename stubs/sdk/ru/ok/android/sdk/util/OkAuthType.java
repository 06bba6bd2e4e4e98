// Stand-in for the Odnoklassniki SDK's OkAuthType: how an authorization may run; the stand-in runs every kind the same way.
package ru.ok.android.sdk.util;

public enum OkAuthType {
    ANY
}
