/*
 * Holds API keys in an in-memory list mirrored in a data store under keys[<key>]. The list is
 * loaded once in the constructor, and addKey and removeKey update both the list and the store.
 * APIUser presents a key as a User.
 */
package com.obmevan.agents.hardware.api.model;

import com.obmevan.agents.configuration_module.model.interfaces.User;
import com.obmevan.agents.configuration_module.model.proxies.DataStorageProxy;
import com.google.common.base.Predicates;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Optional;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import lombok.Data;

import org.puremvc.java.multicore.patterns.proxy.Proxy;

public class APIKeyProxy extends Proxy {

  public final static String NAME = APIKeyProxy.class.getSimpleName();
  private static final Logger LOGGER = Logger.getLogger(APIKeyProxy.NAME);
  private DataStorageProxy.Store _store;

	public APIKeyProxy (DataStorageProxy.Store store) {
    super(NAME);

    _store = store;

    // Field initialisers run before the constructor body, so _keys is already an empty list here
    // even though it is declared below.
    _keys.addAll(_store
      .select("keys[*]")
      .stream()
      .map(APIKey.class::cast)
      .collect(Collectors.toList())
    );

  }

  private List<APIKey> _keys = Lists.newArrayList();

  /**
   * Linear search that returns the first match; a null key throws NullPointerException.
   */
  public Optional<APIKey> getKey (String key) {
    return _keys
      .stream()
      .filter(apiKey -> key.equals(apiKey.getKey()))
      .findFirst();
  }

  public List<APIKey> getKeys () {
    // Returns a snapshot, so later changes to _keys are not reflected in it.
    return ImmutableList.copyOf(_keys);
  }

  /**
   * Matches by key string, so the argument need not be the stored instance. Nothing happens if the
   * key is absent.
   */
  public void removeKey (APIKey key) {
    getKey(key.getKey()).ifPresent(apiKey -> {
      _keys.remove(apiKey);
      _store.remove("keys[" + apiKey.getKey() + "]");
    });
  }

  /**
   * Appends without checking for an existing entry, while the store keeps one value per key
   * string.
   */
  public void addKey (APIKey key) {
    _keys.add(key);
    _store.set("keys[" + key.getKey() + "]", key);
  }

	@Data
	public static class APIKey {
		private String _label;
		private String _key;
		private List<String> _roles;
    private List<String> _grants;
	}
	
	public static class APIUser implements User {
		private APIKey _key;
		
		public APIUser (APIKey key) {
			_key = key;
		}
		
		/**
		 * A label "ci" gives "(API user 'ci')"; a null or empty label gives "(API user)".
		 */
		public String getUsername () {
			if (Strings.isNullOrEmpty(_key.getLabel())) {
				return "(API user)";
			}
			
			return "(API user '" + _key.getLabel() + "')";
		}
		
		/**
		 * Unknown role names become null and are dropped, so ["admin","nope"] yields just admin if
		 * only admin exists. A null roles list throws.
		 */
		public List<Role> getRoles () {
			return _key.getRoles()
				.stream()
				.map(role -> Role.get(role).orNull())
				.filter(Predicates.notNull()::apply)
				.collect(Collectors.toList());
		}
	}
}
