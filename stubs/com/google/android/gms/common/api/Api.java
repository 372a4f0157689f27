// Stand-in for play-services-base Api: names an API that a GoogleApiClient stand-in can be built with.
package com.google.android.gms.common.api;

public final class Api<O extends Api.ApiOptions> {

    public interface ApiOptions {
        interface HasOptions extends ApiOptions {}
        interface NotRequiredOptions extends ApiOptions {}
        interface Optional extends HasOptions, NotRequiredOptions {}
        final class NoOptions implements NotRequiredOptions {
            private NoOptions() {}
        }
    }

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
