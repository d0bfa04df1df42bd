// Stand-in for Confluence's SpaceManager, over the stand-in's content store.
package standin.host.content;

import com.atlassian.confluence.core.ListBuilder;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.spaces.SpacesQuery;

import java.util.Comparator;
import java.util.List;

class SpaceManagerImpl implements SpaceManager {
    private final ContentStore store;

    SpaceManagerImpl(ContentStore store) {
        this.store = store;
    }

    @Override
    public Space getSpace(String key) {
        return store.getSpace(key);
    }

    @Override
    public String getSpaceFromPageId(long pageId) {
        Page page = store.getPage(pageId);
        return page == null ? null : page.getSpace().getKey();
    }

    /** A snapshot of the spaces, sorted by key or name when the query asks. */
    @Override
    public ListBuilder<Space> getSpaces(SpacesQuery query) {
        // Only the query's sort is applied here; Confluence's SpaceManager also applies the
        // query's other criteria, such as its user and space type, which this stub ignores.
        List<Space> spaces = store.getSpaces();
        if ("key".equalsIgnoreCase(query.getSortBy())) {
            spaces.sort(Comparator.comparing(Space::getKey, String.CASE_INSENSITIVE_ORDER));
        } else if ("name".equalsIgnoreCase(query.getSortBy())) {
            spaces.sort(Comparator.comparing(Space::getName, String.CASE_INSENSITIVE_ORDER));
        }
        return new SnapshotListBuilder<>(spaces);
    }

    private record SnapshotListBuilder<T>(List<T> list) implements ListBuilder<T> {
        @Override
        public List<T> getRange(int startIndex, int endIndex) {
            return slice(startIndex, endIndex + 1);
        }

        @Override
        public List<T> getPage(int startIndex, int maxResults) {
            return slice(startIndex, startIndex + maxResults);
        }

        @Override
        public int getAvailableSize() {
            return list.size();
        }

        private List<T> slice(int from, int to) {
            int start = Math.max(0, from);
            int end = Math.min(list.size(), to);
            return start >= end ? List.of() : List.copyOf(list.subList(start, end));
        }
    }
}
