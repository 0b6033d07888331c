package com.brarofen.calfutil;

public final class R {
    private R() {}
}
