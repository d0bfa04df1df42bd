// Stand-in for Confluence's TransactionTemplate: only the members the plugins call.
package com.atlassian.sal.api.transaction;

public interface TransactionTemplate {

    <T> T execute(TransactionCallback<T> action);
}
