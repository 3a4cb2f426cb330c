/*
 * Forwards challenge manager outcomes to the service: an error becomes an init-error broadcast,
 * and received attributes become an init-success broadcast.
 */
package com.privador.android.sdk;

import java.util.List;

class ChallengeListenerAdapter implements ChallengeManager.ChallengeListener {
  final PrivaDor2ServiceImpl service;

  ChallengeListenerAdapter(PrivaDor2ServiceImpl service) {
    this.service = service;
  }

  @Override
  public void onError(Exception e) {
    service.broadcastInitError(e);
  }

  @Override
  public void onAttributesReceived(List<Attribute> attributes) {
    service.broadcastInitSuccess(attributes);
  }
}
