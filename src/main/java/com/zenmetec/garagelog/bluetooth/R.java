package com.zenmetec.garagelog.bluetooth;

public final class R {
    private R() {
    }
}
