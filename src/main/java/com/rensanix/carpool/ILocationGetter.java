/*
 * One location request's lifecycle: start it, poll its progress, then stop and report.
 */
package com.rensanix.carpool;

public interface ILocationGetter {
  void requestLocation();
  void cleanup();
  void checkProgress();
}
