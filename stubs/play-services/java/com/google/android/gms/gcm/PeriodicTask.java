// Stand-in for Google Play services' GCM network manager: a task run every period.
package com.google.android.gms.gcm;

public class PeriodicTask {

    final Class<? extends GcmTaskService> service;
    final String tag;
    final long periodSeconds;

    private PeriodicTask(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        periodSeconds = builder.periodSeconds;
    }

    public static class Builder {

        private Class<? extends GcmTaskService> service;
        private String tag;
        private long periodSeconds;

        public Builder setService(Class<? extends GcmTaskService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setPeriod(long seconds) {
            this.periodSeconds = seconds;
            return this;
        }

        // The device's conditions (persistence across reboots, network, charging) are the host's
        // to honour; this stand-in runs the task whatever they are.
        public Builder setPersisted(boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(int requiredNetwork) {
            return this;
        }

        public Builder setRequiresCharging(boolean requiresCharging) {
            return this;
        }

        /**
         * Builds without checks, unlike Play services, which throws IllegalArgumentException when
         * the tag, service or period is missing.
         */
        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
