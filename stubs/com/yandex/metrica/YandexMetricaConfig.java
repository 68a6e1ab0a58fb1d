// Stand-in for the Yandex AppMetrica SDK's config (not the real SDK): carries the API key only.
package com.yandex.metrica;

public final class YandexMetricaConfig {
    public final String apiKey;
    private YandexMetricaConfig(String apiKey) { this.apiKey = apiKey; }

    public static Builder newConfigBuilder(String apiKey) { return new Builder(apiKey); }

    public static final class Builder {
        private final YandexMetricaConfig config;
        private Builder(String apiKey) { config = new YandexMetricaConfig(apiKey); }
        public YandexMetricaConfig build() { return config; }
    }
}
