/*
 * Dagger factory for Env: the holder class lazily creates one shared factory instance, and each
 * get() builds a new Env.
 */
package com.brinevex.time.utils;

import dagger.internal.Factory;

public final class Env_Factory implements Factory<Env> {
  @Override
  public Env get() {
    return newInstance();
  }

  public static Env_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static Env newInstance() {
    return new Env();
  }

  private static final class InstanceHolder {
    private static final Env_Factory INSTANCE = new Env_Factory();
  }
}
