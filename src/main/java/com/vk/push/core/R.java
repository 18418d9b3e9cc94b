package com.vk.push.core;

// Ресурсы модуля core RuStore Push SDK, к которым библиотека обращается по имени.
public final class R {
    private R() {}

    public static final class raw {
        public static int vkcm_cacerts_pins = 2131623941;

        private raw() {}
    }
}
