// Stand-in for Confluence's TransactionCallback: only the members the plugins call.
package com.atlassian.sal.api.transaction;

@FunctionalInterface
public interface TransactionCallback<T> {

    T doInTransaction();
}
