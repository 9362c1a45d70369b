package com.jalvaro.fc.core.dao;

import com.jalvaro.fc.core.entity.RequestLog;

import org.apache.cayenne.DataObjectUtils;
import org.apache.cayenne.access.DataContext;
import org.apache.cayenne.exp.ExpressionFactory;
import org.apache.cayenne.query.SelectQuery;

public class RequestLogDao {

  /** The request log with this key, or null when there is none or the key is null. */
  public RequestLog getRequestLogFromKey(String requestLogKey) {
    // Without this check, matching null would select logs that have no key.
    if (requestLogKey == null) {
      return null;
    }
    SelectQuery query = new SelectQuery(RequestLog.class,
        ExpressionFactory.matchExp("requestLogKey", requestLogKey));
    // At most one log may have the key; more than one makes objectForQuery throw.
    return (RequestLog) DataObjectUtils.objectForQuery(DataContext.getThreadDataContext(), query);
  }
}
