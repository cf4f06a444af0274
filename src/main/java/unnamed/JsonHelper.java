package unnamed;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.MenuItem;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.User;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.EntityImageDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.FolderDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.MenuDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.MenuItemDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.OrderDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.OrderItemDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.ProductDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.TableDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.UserDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import unnamed.AnnotationMatchers.AnnotatedWithMatcher;
import unnamed.AnnotationMatchers.Include;

public class JsonHelper {
   private static final String logTag = JsonHelper.class.getSimpleName();
   
	/**
	 * Returns null when the class cannot be instantiated reflectively. The error is logged, not
	 * thrown.
	 */
	public static <T> T newInstanceOf(Class<T> type) {
	   T ret = null;
	   try {
	      ret = type.newInstance();
	   } catch (IllegalAccessException e) {
	      Logger.logError(logTag, e);
	   } catch (InstantiationException e) {
	      Logger.logError(logTag, e);
	   }
	   return ret;
	}

	/**
	 * Matching is by exact class identity, so subclasses and unlisted entities get null.
	 */
	public static Class<? extends IDto<? extends BaseEntity>> getDtoClass(Class<? extends BaseEntity> T) {
		if (T == EntityImage.class) {
			return (Class) EntityImageDTO.class;
		} else if (T == User.class) {
			return (Class) UserDTO.class;
		} else if (T == Menu.class) {
			return (Class) MenuDTO.class;
		} else if (T == Business.class) {
			return (Class) BusinessDTO.class;
		} else if (T == Product.class) {
			return (Class) ProductDTO.class;
		} else if (T == Folder.class) {
			return (Class) FolderDTO.class;
		} else if (T == Order.class) {
			return (Class) OrderDTO.class;
		} else if (T == OrderItem.class) {
			return (Class) OrderItemDTO.class;
		} else if (T == Table.class) {
			return (Class) TableDTO.class;
		} else if (T == MenuItem.class) {
			return (Class) MenuItemDTO.class;
		} else {
			return null;
		}
	}

	public static <T> List<T> parseArray(Class<T[]> type, String json) {
		// Null or empty json, or a parse that yields null, gives a new empty ArrayList. Otherwise
		// the list is the fixed-size Arrays.asList view, so add and remove throw
		// UnsupportedOperationException.
		T[] array = TextUtils.isEmpty(json) ? null : fromJson(type, json);
		return array == null ? new ArrayList<T>() : Arrays.asList(array);
	}

	public static <T> String toJsonList(List<T> list) {
		// A null or empty list gives null, not an empty JSON array.
		if (list != null && list.size() != 0) {
			return toJson(list.toArray());
		} else {
			return null;
		}
	}

	/**
	 * Transforms an encoded Json String into a new instance of an object of the specified class.
	 * 
	 * @param clazz the class to instantiate the object from
	 * @param json the encoded Json String to parse the object from
	 * @return a new object of a class that was specified represented by the String parameter
	 */
	public static <T> T fromJson(Class<T> clazz, String json) {
	   T object = null;
	   if (json != null) {
   	   // The input is encoded text and is decoded before parsing. Both getBytes() here and
   	   // new String() below use the platform default charset.
   	   byte[] decodedBytes = SerializationUtils.decode(json.getBytes());
   	   // Fields marked @Include (local-only) are skipped, the same as in toJson(), so a round trip
   	   // keeps the same fields.
   	   Gson jsonMapper = new GsonBuilder().setExclusionStrategies(new AnnotatedWithMatcher(
   	         Include.class)).create();
		   String str;
		   try {
		      str = new String(decodedBytes);
		      object = jsonMapper.fromJson(str, clazz);
		   } catch (Exception e) {
		      Logger.logError(logTag, e);
		      AppInitializer.reportSilentException(e);
		   }
	   }
		return object;
	}

	/**
	 * Creates an encoded Json representation of the specified object.
	 * 
	 * @param object the object to serialize as a Json String
	 * @return the encoded Json String representing the specified object.
	 */
	public static String toJson(Object object) {
	   Gson jsonMapper = new GsonBuilder().setExclusionStrategies(new AnnotatedWithMatcher(
	         Include.class)).create();
		String json = jsonMapper.toJson(object);
		return SerializationUtils.encodeToString(json.getBytes());
	}

	public static <T> List<T> getListFromMap(Class<T> clazz, Map<String, Object> map, String sharedPrefsPrefix) {
		List<T> list = null;
		String json = (String) map.get(sharedPrefsPrefix);
		Gson jsonMapper = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
		// The stored value is decrypted with the primary cipher before parsing. The result is null
		// if the JSON parses to null.
		Iterable<?> values = jsonMapper.fromJson(CredentialStore.getPrimaryCipher().decrypt(json), List.class);
		if (values != null) {
			list = new ArrayList<T>();
			for (Object value : values) {
				// Each element first parses as a generic value. It is written back to JSON and
				// parsed again as clazz to get typed objects.
				list.add(jsonMapper.fromJson(jsonMapper.toJson(value), clazz));
			}
		}
		return list;
	}
	
	public static <K extends Comparable<? super K>, V> Map<K, V> sortByKey(Map<K, V> map) {
      // The entries are copied into a LinkedHashMap so that iteration follows ascending key order.
      // The input map is left unchanged, and a null key throws in compareTo.
      List<Entry<K, V>> list = new LinkedList<Entry<K, V>>(map.entrySet());
      Collections.sort(list, new Comparator<Entry<K, V>>() {
         public int compare(Entry<K, V> o1, Entry<K, V> o2) {
            return (o1.getKey()).compareTo(o2.getKey());
         }
     });
      Map<K, V> result = new LinkedHashMap<K, V>();
     for (Entry<K, V> entry : list) {
         result.put(entry.getKey(), entry.getValue());
     }
     return result;
} 
}
