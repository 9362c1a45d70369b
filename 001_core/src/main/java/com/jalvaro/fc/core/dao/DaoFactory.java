/*
 * Each call returns a new DAO, and neither DAO keeps any fields.
 */
package com.jalvaro.fc.core.dao;

public class DaoFactory {

  public static DeploymentPropertyDao getDeploymentPropertyDao() {
    return new DeploymentPropertyDao();
  }

  public static RequestLogDao getRequestLogDao() {
    return new RequestLogDao();
  }
}
