/*
 * Stand-in for the device's OpenGL ES 1.x driver (Robolectric has no GPU): a GL10 that is also GL11.
 * It hands out fresh names for glGen* calls, answers glGetString, and does nothing else.
 */
package incremental.gbounce;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public class DeviceGL
{
	public static GL10 create()
	{
		final int[] lastName = { 0 };
		return (GL10)Proxy.newProxyInstance(GL11.class.getClassLoader(), new Class<?>[] { GL10.class, GL11.class }, (proxy, method, args) -> {
			String name = method.getName();
			if (name.startsWith("glGen"))
			{
				// glGenTextures(n, int[] names, offset) or glGenBuffers(n, IntBuffer names)
				int n = (Integer)args[0];
				for (int i = 0; i < n; i++)
				{
					if (args[1] instanceof int[])
						((int[])args[1])[(Integer)args[2] + i] = ++lastName[0];
					else
						((IntBuffer)args[1]).put(i, ++lastName[0]);
				}
				return null;
			}
			if (name.equals("glGetString"))
				return "OpenGL ES-CM 1.1 stand-in";
			if (name.equals("hashCode"))
				return System.identityHashCode(proxy);
			if (name.equals("equals"))
				return proxy == args[0];
			if (name.equals("toString"))
				return "DeviceGL";
			// Every other call draws nothing and returns 0, false or null, whereas a real driver
			// keeps and reports GL state.
			Class<?> type = method.getReturnType();
			if (type == boolean.class)
				return false;
			if (type.isPrimitive() && type != void.class)
				return type == float.class ? (Object)0f : (Object)0;
			return null;
		});
	}
}
