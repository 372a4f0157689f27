// Stand-in for Firebase JobDispatcher's Job and its builder (com.firebase:firebase-jobdispatcher 0.8.5).
package com.firebase.jobdispatcher;

import android.os.Bundle;

public final class Job {
    private final Class<? extends JobService> service;
    private final String tag;
    private final Bundle extras;
    private final JobTrigger trigger;
    private final boolean replaceCurrent;

    private Job(Builder builder) {
        service = builder.service;
        tag = builder.tag;
        extras = builder.extras;
        trigger = builder.trigger;
        replaceCurrent = builder.replaceCurrent;
    }

    Class<? extends JobService> getService() {
        return service;
    }

    public String getTag() {
        return tag;
    }

    public Bundle getExtras() {
        return extras;
    }

    public JobTrigger getTrigger() {
        return trigger;
    }

    public boolean shouldReplaceCurrent() {
        return replaceCurrent;
    }

    public static final class Builder {
        private Class<? extends JobService> service;
        private String tag;
        private Bundle extras;
        /**
         * Null unless set; the library's builder starts with Trigger.NOW.
         */
        private JobTrigger trigger;
        private boolean replaceCurrent;

        Builder() {
        }

        public Builder setService(Class<? extends JobService> service) {
            this.service = service;
            return this;
        }

        public Builder setTag(String tag) {
            this.tag = tag;
            return this;
        }

        public Builder setExtras(Bundle extras) {
            this.extras = extras;
            return this;
        }

        public Builder setTrigger(JobTrigger trigger) {
            this.trigger = trigger;
            return this;
        }

        public Builder setReplaceCurrent(boolean replaceCurrent) {
            this.replaceCurrent = replaceCurrent;
            return this;
        }

        /**
         * Checks only that service and tag are set and throws IllegalStateException; the library
         * validates the whole job and throws its own ValidationException.
         */
        public Job build() {
            if (service == null || tag == null) throw new IllegalStateException("A job needs a service and a tag");
            return new Job(this);
        }
    }
}
