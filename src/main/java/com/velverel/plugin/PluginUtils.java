/*
 * A singleton registry that loads plugins by class name through reflection, passes activity
 * lifecycle and activity-result callbacks out to them, and queues work for the GL thread. onCreate
 * must run first. It stores the activity and GL view that plugin constructors and runOnGLThread
 * rely on, then creates each plugin registered through registerLifeCycle. Plugins are cached under
 * the slash-separated class names used to load them. While the activity is paused, runnables bound
 * for the GL thread wait in cacheQueue and are flushed in order on Resume. Plugin results reach
 * native code on that thread through onPluginResultAsync.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class PluginUtils
{
	private static final String TAG = "PluginUtils";

	private static PluginUtils sInstance = new PluginUtils();

	/**
	 * Maps each request code to the plugin waiting for that activity result; an entry is removed
	 * once its result has been delivered.
	 */
	private Hashtable<Integer, InterfacePlugin> resultTable;
	/**
	 * Caches instantiated plugins by the name passed in, so each class is constructed once until
	 * it is removed or Destroy clears the cache.
	 */
	private Hashtable<String, InterfacePlugin> loadedPlugins;
	/**
	 * Holds the names of plugins kept for the app's lifetime: they are created in onCreate, exempt
	 * from removePluginByName, and handed activity results no other plugin claimed.
	 */
	private List<String> lifeCyclePlugins;

	// java call cocos2d-x function
	public static native void onPluginResult(int requestCode, int resultCode,
			String jsonDetails);
	
	

	private GLSurfaceView mGLSurfaceView;
	private Activity mActivity;

	/**
	 * Set by Pause and cleared by Resume or onCreate; while it is true, runOnGLThread holds
	 * runnables in cacheQueue instead of posting them.
	 */
	private boolean isPaused;
	private List<Runnable> cacheQueue;
	
	
	public static PluginUtils getInstance()
	{
		return sInstance;
	}

	private PluginUtils()
	{
		resultTable = new Hashtable<Integer, InterfacePlugin>();
		loadedPlugins = new Hashtable<String, InterfacePlugin>();
		lifeCyclePlugins = new ArrayList<String>();
		mGLSurfaceView = null;
		mActivity = null;

		isPaused = false;
		cacheQueue = Collections
				.synchronizedList(new ArrayList<Runnable>());
	}

	public int registerRequestCode(InterfacePlugin plugin, int codeId)
	{
		int requestCode = codeId;
		// Probes upward from the wanted code to the first free slot, e.g. codes 5 and 6 taken with
		// codeId 5 yields 7.
		while (resultTable.containsKey(requestCode))
		{
			requestCode++;
		}

		resultTable.put(requestCode, plugin);
		return requestCode;
	}

	public void registerLifeCycle(String classFullName)
	{
		if (!lifeCyclePlugins.contains(classFullName))
		{
			lifeCyclePlugins.add(classFullName);
		}
	}

	// get plugin by plugin class name
	public InterfacePlugin getPluginByName(String classFullName)
	{
		// A cached plugin is returned directly; otherwise the class is loaded and its no-argument
		// constructor is invoked.
		if (loadedPlugins.containsKey(classFullName))
		{
			return loadedPlugins.get(classFullName);
		} else
		{
			InterfacePlugin plugin = null;

			Log.i(TAG, "class name : ----" + classFullName + "----");
			Class<?> c = null;
			try
			{
				//需对换"."符号
				String fullName = classFullName.replace('/', '.');
				
				c = Class.forName(fullName);
				Log.e("getPluginByName", "Class.forName(fullName) success");
			} catch (ClassNotFoundException e)
			{
				Log.e(TAG, "Class " + classFullName + " not found.");
				return plugin;
			}

			try
			{
				Log.e("getPluginByName", "cin");
				// Any failure here, such as a missing no-argument constructor or a constructor
				// that throws, is printed and null is returned; nothing is cached, so a later call
				// tries again.
				java.lang.reflect.Constructor<?> constructor = c.getDeclaredConstructor();
				plugin = (InterfacePlugin) constructor.newInstance();

				if (plugin != null)
				{
					Log.e("getPluginByName", "success");
					loadedPlugins.put(classFullName, plugin);
				}
			} catch (Exception e)
			{
				Log.e("getPluginByName", "defult");
				e.printStackTrace();
			}


			return plugin;
		}
	}

	// remove a plugin from loadedPlugin
	public void removePluginByName(String classFullName)
	{
		if (loadedPlugins.containsKey(classFullName))
		{
			// 非lifeCycle插件需要清除
			if (!lifeCyclePlugins.contains(classFullName))
			{
				loadedPlugins.get(classFullName).onLifeCycle(
						InterfacePlugin.ActivityLifeCycle.Destroy, null);
				loadedPlugins.remove(classFullName);
			}
		}
	}
	
	public Activity getMainActivity()
	{
		return mActivity;
	}
	
	public void runOnGLThread(Runnable runnable)
	{
		// Checked and queued under the queue's lock, so a Resume flush can't pass this runnable by.
		synchronized (cacheQueue)
		{
			if (isPaused)
			{
				cacheQueue.add(runnable);
			}
			else
			{
				mGLSurfaceView.queueEvent(runnable);
			}
		}
	}

	public void onCreate(Activity activity, GLSurfaceView glSurfaceView, Bundle pdata)
	{
		mActivity = activity;
		mGLSurfaceView = glSurfaceView;
		// The explicit iterator lets plugins that fail to load or throw during Create be removed
		// from the list mid-loop without a ConcurrentModificationException.
		for (Iterator<String> iter = lifeCyclePlugins.iterator(); iter.hasNext();)
		{
			String classFullName = iter.next();
			// 取出对应插件
			InterfacePlugin plugin = getPluginByName(classFullName);

			if (plugin != null)
			{
				try
				{
					Log.e("plugin.onLifeCycle", "ActivityLifeCycle.Create");
					plugin.onLifeCycle(InterfacePlugin.ActivityLifeCycle.Create, pdata);
				} catch (Exception e)
				{
					// 移除无法Create的plugin
					iter.remove();
				}
			} else
			{
				iter.remove();
			}
		}
		
		isPaused = false;
	}

	public boolean onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A registered code goes only to its own plugin and is consumed; any other code is offered
		// to every lifecycle plugin.
		if (resultTable.containsKey(requestCode))
		{
			InterfacePlugin plugin = resultTable.get(requestCode);
			plugin.onActivityResult(requestCode, resultCode, data);
			resultTable.remove(requestCode);
			// 消耗了ActivityResult
			return true;
		} else
		{
			for (Iterator<String> iter = lifeCyclePlugins.iterator(); iter.hasNext();)
			{
				String classFullName = iter.next();
				// 取出对应插件
				InterfacePlugin plugin = loadedPlugins.get(classFullName);
				if (plugin != null)
				{
					plugin.onActivityResult(requestCode, resultCode, data);
				} else
				{
					// Lifecycle names with no loaded instance are pruned from the list here.
					iter.remove();
				}
			}
			// 未消耗ActivityResult
			return false;
		}
	}
	
	public void onLifeCycle(InterfacePlugin.ActivityLifeCycle lifeCycle, Bundle pdata)
	{
		if (lifeCycle.equals(InterfacePlugin.ActivityLifeCycle.Pause))
			isPaused = true;
		else if (lifeCycle.equals(InterfacePlugin.ActivityLifeCycle.Resume))
		{
			// The flag is cleared and the queue flushed under the same lock runOnGLThread takes,
			// so a runnable that arrives during the flush is posted directly rather than left in
			// the cleared queue.
			synchronized (cacheQueue)
			{
				isPaused = false;
				for (Runnable runnable : cacheQueue)
				{
					mGLSurfaceView.queueEvent(runnable);
				}
				cacheQueue.clear();
			}
		}

		// 插件遍历生命周期
		for (String name : loadedPlugins.keySet())
		{
			// 取出对应插件
			InterfacePlugin plugin = getPluginByName(name);
			// 分发生命周期回调
			plugin.onLifeCycle(lifeCycle, pdata);
		}

		// After Destroy both registries are empty, so a new onCreate starts with no plugins
		// registered.
		if (lifeCycle == InterfacePlugin.ActivityLifeCycle.Destroy)
		{
			loadedPlugins.clear();
			lifeCyclePlugins.clear();
		}
	}
	
	/**
	 * 通知安卓主框架关闭插件UI
	 */ 
	public static void notifyDownStack() {
		Intent newIntent = new Intent();
		newIntent.putExtra("plugin", true);
		newIntent.putExtra("isDownStack", true);
		// Replaces the main activity's intent with one that carries both flags; this needs
		// onCreate to have set the activity.
		sInstance.getMainActivity().setIntent(newIntent);
	}

	/**
	 * 卸载插件入口
	 * 
	 * @param plugin
	 */
	public static void unloadPlugin(InterfacePlugin plugin)
	{
		// Turns the dotted class name into the slash form used as the cache key; for example,
		// com.velverel.plugin.PluginTalkingData becomes com/velverel/plugin/PluginTalkingData.
		sInstance.removePluginByName(plugin.getClass().getName()
				.replace(".", "/"));
	}

	/**
	 * 加载插件入口
	 * 
	 * @param classFullName
	 * @return
	 */
	public static InterfacePlugin loadPlugin(String classFullName)
	{
		return sInstance.getPluginByName(classFullName);
	}

	public static void onPluginResultAsync(final int requestCode,
			final int resultCode, final String jsonDetails)
	{
		// Posts the native callback to the GL thread, or holds it in cacheQueue while the activity
		// is paused.
		sInstance.runOnGLThread(new Runnable()
		{
			public void run()
			{
				onPluginResult(requestCode, resultCode, jsonDetails);
			}
		});
	}
}
