// Stands in for Confluence's transaction template: the stand-in's stores have no transactions,
// so the callback simply runs.
package standin.host.services;

import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;

public class SimpleTransactionTemplate implements TransactionTemplate {

    @Override
    public <T> T execute(TransactionCallback<T> action) {
        return action.doInTransaction();
    }
}
