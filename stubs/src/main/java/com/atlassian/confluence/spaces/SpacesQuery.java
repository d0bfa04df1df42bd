// Stand-in for Confluence's SpacesQuery: only the members the plugins call.
package com.atlassian.confluence.spaces;

/** Which spaces SpaceManager.getSpaces lists, and in which order. */
public final class SpacesQuery {
    private final String sortBy;

    private SpacesQuery(String sortBy) {
        this.sortBy = sortBy;
    }

    public static Builder newQuery() {
        return new Builder();
    }

    /** The property the spaces are sorted by ("key" or "name"), or null for creation order. */
    public String getSortBy() {
        return sortBy;
    }

    public static final class Builder {
        private String sortBy;

        private Builder() {
        }

        public Builder sortBy(String sortBy) {
            this.sortBy = sortBy;
            return this;
        }

        public SpacesQuery build() {
            return new SpacesQuery(sortBy);
        }
    }
}
