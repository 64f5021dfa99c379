// Stand-in for Google Play services' OAuth scope.
package com.google.android.gms.common.api;

public class Scope {

    private final String scopeUri;

    /**
     * Takes a null or empty URI, which Play services rejects.
     */
    public Scope(String scopeUri) {
        this.scopeUri = scopeUri;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Scope && scopeUri.equals(((Scope) o).scopeUri);
    }

    @Override
    public int hashCode() {
        return scopeUri.hashCode();
    }

    @Override
    public String toString() {
        return scopeUri;
    }
}
