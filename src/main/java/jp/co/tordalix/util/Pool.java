/*
 * Recycles objects of one type. newObject takes the most recently freed object, or asks the
 * factory when none are stored. free keeps at most maxsize objects and silently drops any extras.
 */
package jp.co.tordalix.util;

import java.util.ArrayList;
import java.util.List;

public class Pool<T> {
	public interface PoolObjectFactory<T> {
		public T createObj();
	}

	private final List<T> mFreeObjects;
	private final PoolObjectFactory<T> mFactory;
	private final int mMaxSize;

	public Pool(PoolObjectFactory<T> factory, int maxsize) {
		mFactory = factory;
		mMaxSize = maxsize;
		mFreeObjects = new ArrayList<T>(mMaxSize);
	}

	public T newObject() {
		return (mFreeObjects.size() == 0) ? mFactory.createObj() : mFreeObjects.remove(mFreeObjects
		    .size() - 1);
	}

	public void free(T object) {
		if (mFreeObjects.size() < mMaxSize) {
			mFreeObjects.add(object);
		}
	}
}
