/*
 * Builds one proxy that serves as both GL20 and GL10. Unlike a real driver, it passes every shader
 * compile and link check and reports every framebuffer complete. It gives an empty string for any
 * query but GL_VERSION, and all glCreate and glGen calls share one id counter that starts at 1.
 */
package com.prirario.stubs;

import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the renderer: an object that is both libGDX's GL20 and Android's GL10. It draws
 * nothing; it reports OpenGL ES 2.0, compiles and links every shader, hands out fresh object ids
 * and answers everything else with its type's zero.
 */
public final class Renderer {
    private static int nextId = 1;

    private Renderer() {}

    public static Object create() {
        return Proxy.newProxyInstance(Renderer.class.getClassLoader(), new Class<?>[]{GL20.class, GL10.class},
                (proxy, method, args) -> {
                    String name = method.getName();
                    switch (name) {
                        case "glGetString":
                            return (int) args[0] == GL20.GL_VERSION ? "OpenGL ES 2.0" : "";
                        case "glGetShaderiv":
                        case "glGetProgramiv":
                            int pname = (int) args[1];
                            ((IntBuffer) args[2]).put(0, pname == GL20.GL_COMPILE_STATUS || pname == GL20.GL_LINK_STATUS ? 1 : 0);
                            return null;
                        case "glCheckFramebufferStatus":
                            return GL20.GL_FRAMEBUFFER_COMPLETE;
                        default:
                            break;
                    }
                    if (name.startsWith("glCreate") || name.startsWith("glGen")) {
                        if (method.getReturnType() == int.class) return nextId++;
                        for (Object arg : args) {
                            if (arg instanceof IntBuffer) {
                                IntBuffer ids = (IntBuffer) arg;
                                for (int i = ids.position(); i < ids.limit(); i++) ids.put(i, nextId++);
                            }
                        }
                        return null;
                    }
                    Class<?> type = method.getReturnType();
                    if (type == boolean.class) return false;
                    if (type == int.class) return 0;
                    if (type == long.class) return 0L;
                    if (type == float.class) return 0f;
                    return null;
                });
    }
}
