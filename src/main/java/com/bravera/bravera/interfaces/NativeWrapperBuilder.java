/*
 * Generates the NativeWrapper JavaScript from the raw native_wrapper resource by filling its
 * placeholders with data read through reflection. The interface name comes from
 * JavaScriptInterface; static String, int, float, double, boolean and long fields of Navigation,
 * JavaScriptInterface and CameraActivity become object properties, some grouped by name prefix
 * into nested objects. Each JavascriptInterface-annotated method of JavaScriptInterface and its
 * superclasses becomes a documented JavaScript function that forwards to NativeWrapper as a
 * promise, void or synchronous call. The text is either written to a file or returned.
 */
package com.bravera.bravera.interfaces;

import android.content.res.Resources;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.bravera.bravera.BraveRaApplication;
import com.bravera.bravera.R;
import com.bravera.bravera.activities.CameraActivity;
import com.bravera.bravera.helpers.navigation.Navigation;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.regex.Matcher;

import org.acra.ACRA;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeWrapperBuilder {

    private static final Class<?> navigationClass = Navigation.class;
    private static final Class<?> cameraClass = CameraActivity.class;
    private static final Class<?> interfaceClass = JavaScriptInterface.class;

    /**
     * Returns false after reporting to ACRA when the resource cannot be read or the file cannot be
     * opened; PrintWriter(File) throws FileNotFoundException, which is an IOException.
     */
    public static boolean writeTo(File file) {
        try (PrintWriter out = new PrintWriter(file)) {
            out.print(buildContent());
        } catch (IOException e) {
            ACRA.getErrorReporter().handleException(e, true);
            return false;
        }
        return true;
    }

    /**
     * Returns the literal text IOException instead of the script when reading the resource fails,
     * so callers get a string either way.
     */
    static String createNativeWrapperJavascriptFile() {
        try {
            return buildContent();
        } catch (IOException e) {
            return "IOException";
        }
    }

    /**
     * Reads the whole raw resource through a 1024-byte buffer and decodes it with the platform
     * default charset.
     */
    private static String getRawNativeWrapper() throws IOException {
        Resources resources = BraveRaApplication.getInstance().getResources();
        InputStream inputStream = resources.openRawResource(R.raw.native_wrapper);
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        int n;
        while (-1 != (n = inputStream.read(buf))) {
            byteArrayOutputStream.write(buf, 0, n);
        }
        byteArrayOutputStream.close();
        inputStream.close();
        return byteArrayOutputStream.toString();
    }

    private static String buildContent() throws IOException {
        String content = getRawNativeWrapper();
        // replaceAll treats its second argument as replacement syntax, so the generated text is
        // quoted to keep its '$' and '\' as they are.
        content = content.replaceAll("NATIVE_INTERFACE_NAME_PLACEHOLDER", Matcher.quoteReplacement(buildNativeInterfaceName()));
        // Each placeholder pattern also consumes leading spaces or tabs, the ': null' and an
        // optional comma, so 'GENERATED_CONSTANTS_PLACEHOLDER: null,' becomes the generated
        // properties followed by one comma.
        content = content.replaceAll("[ \\t]*GENERATED_NAVIGATION_CONSTANTS_PLACEHOLDER\\s*:\\s*null\\s*,?", Matcher.quoteReplacement(buildNavigationConstants() + ","));
        content = content.replaceAll("[ \\t]*GENERATED_CONSTANTS_PLACEHOLDER\\s*:\\s*null\\s*,?", Matcher.quoteReplacement(buildConstants() + ","));
        // Functions are built last and given the content already filled in, so methods whose names
        // already appear there as properties are not generated twice.
        content = content.replaceAll("[ \\t]*GENERATED_FUNCTIONS_PLACEHOLDER\\s*:\\s*null\\s*,?", Matcher.quoteReplacement(buildFunctions(content) + ","));
        return content;
    }

    private static String buildNativeInterfaceName() {
        return JavaScriptInterface.getNativeInterfaceName();
    }

    /**
     * Each line gets one more tab on top of the one buildConstantField adds; entries are joined by
     * a comma and newline, and no entries give an empty string.
     */
    private static String buildNavigationConstants() {
        Collection<String> list = new ArrayList<>();
        for (Field field : getJavascriptInterfaceStaticFields(navigationClass)) {
            String constant = buildConstantField(field);
            if (constant != null) {
                list.add(constant.replaceAll("(?m)^", "\t"));
            }
        }
        return TextUtils.join(",\n", list.toArray());
    }

    /**
     * Fields whose names start with ZEBRA_, SCAN_CODE_, DOCUMENT_STATE_ or DEVICE_TASK_ go, with
     * the prefix cut off, into nested JSON objects, and the rest become flat properties; e.g. a
     * field SCAN_CODE_QR = 1 yields SCAN_CODE: { "QR": 1 }.
     */
    private static String buildConstants() {
        Collection<String> list = new ArrayList<>();
        Collection<Field> fields = getJavascriptInterfaceStaticFields(interfaceClass);
        JSONObject zebraJSON = new JSONObject();
        JSONObject scanCodeJSON = new JSONObject();
        JSONObject documentStateJSON = new JSONObject();
        JSONObject deviceTaskJSON = new JSONObject();
        JSONObject cameraJSON = new JSONObject();
        try {
            for (Field field : fields) {
                Object value = getConstantFieldValue(field);
                if (value == null) {
                    continue;
                }
                if (field.getName().startsWith("ZEBRA_")) {
                    // The substring offsets equal the prefix lengths, so renaming a prefix needs
                    // its number changed too.
                    zebraJSON.put(field.getName().substring(6), value);
                } else if (field.getName().startsWith("SCAN_CODE_")) {
                    scanCodeJSON.put(field.getName().substring(10), value);
                } else if (field.getName().startsWith("DOCUMENT_STATE_")) {
                    documentStateJSON.put(field.getName().substring(15), value);
                } else if (field.getName().startsWith("DEVICE_TASK_")) {
                    deviceTaskJSON.put(field.getName().substring(12), value);
                } else {
                    String constant = buildConstantField(field);
                    if (constant != null) {
                        list.add(constant);
                    }
                }
            }

            // Every CameraActivity static field of an accepted type goes under CAMERA_ACTIVITY
            // with its full name.
            fields = getJavascriptInterfaceStaticFields(cameraClass);
            for (Field field : fields) {
                Object value = getConstantFieldValue(field);
                if (value == null) {
                    continue;
                }
                cameraJSON.put(field.getName(), value);
            }

            // add the grouped constants as nested objects
            list.add("\tDEVICE_TASK: " + deviceTaskJSON.toString(4).replaceAll("(?m)^", "\t"));
            list.add("\tDOCUMENT_STATE: " + documentStateJSON.toString(4).replaceAll("(?m)^", "\t"));
            list.add("\tSCAN_CODE: " + scanCodeJSON.toString(4).replaceAll("(?m)^", "\t"));
            list.add("\tCAMERA_ACTIVITY: " + cameraJSON.toString(4).replaceAll("(?m)^", "\t"));
            list.add("\tZEBRA: " + zebraJSON.toString(4).replaceAll("(?m)^", "\t"));

        } catch (JSONException e) {
            ACRA.getErrorReporter().handleException(e, true);
        }
        return TextUtils.join(",\n", list.toArray());
    }

    /**
     * Returns the static value only for String, int, float, double, boolean and long fields; other
     * types, null Strings and inaccessible fields give null, which callers treat as skip.
     */
    private static Object getConstantFieldValue(Field field) {
        try {
            Class<?> type = field.getType();
            if (type.equals(String.class) || type.equals(int.class) || type.equals(float.class) || type.equals(double.class) ||
                    type.equals(boolean.class) || type.equals(long.class)) {
                return field.get(null);
            }
        } catch (IllegalAccessException e) {
            // inaccessible fields are skipped
        }
        return null;
    }

    private static String buildConstantField(Field field) {
        Object value = getConstantFieldValue(field);
        if (value == null) {
            return null;
        }

        if (value instanceof String) {
            return "\t" + field.getName() + ": " + JSONObject.quote(value.toString());
        }

        if (value instanceof Integer || value instanceof Float || value instanceof Double || value instanceof Boolean ||
                value instanceof Long) {
            return "\t" + field.getName() + ": " + value.toString();
        }

        return null;
    }

    /**
     * The check looks for the name followed by a colon after a space or tab, so a hand-written
     * property in the raw template wins; e.g. '\tscan:' in the template suppresses a generated
     * scan function.
     */
    private static String buildFunctions(String alreadyGeneratedFunctions) {
        Collection<String> list = new ArrayList<>();
        for (Method method : getUniqueMethodsByName(getAccessibleJavascriptInterfaceMethods(interfaceClass))) {
            if (!alreadyGeneratedFunctions.contains(" " + method.getName() + ":") &&
                    !alreadyGeneratedFunctions.contains("\t" + method.getName() + ":")) {
                list.add(buildFunction(method));
            }
        }
        // Functions are separated by a comma and a blank line, in HashMap iteration order rather
        // than declaration order.
        return TextUtils.join(",\n\n", list.toArray());
    }

    private static String buildFunction(Method method) {
        return buildFunctionDoc(method) + buildFunctionJavascript(method);
    }

    private static String buildFunctionDoc(Method method) {
        String body = "";
        String args[] = {};
        String ret = "";
        if (method.isAnnotationPresent(JavascriptInterfaceMethodDescription.class)) {
            JavascriptInterfaceMethodDescription data = method.getAnnotation(JavascriptInterfaceMethodDescription.class);
            args = data.args();
            body = data.body();
            ret = data.ret();
        }

        StringBuilder inlineDoc = new StringBuilder("\t/**\n");
        if (!body.equals("")) {
            inlineDoc.append(body.replaceAll("(?m)^", "\t * "));
            inlineDoc.append("\n");
        }
        inlineDoc.append("\t * \n");
        for (String arg : args) {
            arg = arg.replaceAll("\n", "\n\t * ");
            inlineDoc.append("\t * @param ").append(arg).append("\n");
        }
        String type = getReturnType(method);
        if (type != null) {
            ret = ret.replaceAll("\n", "\n\t * ");
            inlineDoc.append("\t * @returns {").append(type).append("} ").append(ret).append("\n");
        }
        inlineDoc.append("\t */\n");
        return inlineDoc.toString();
    }

    /**
     * Parameter names come from the second space-separated word of each args entry, stripped to
     * letters, digits and underscore; e.g. '{String} code The code' gives code, while '{String}'
     * alone gives arg1. Without the description annotation the function declares no parameters,
     * yet values still reach NativeWrapper through arguments.
     */
    private static String buildFunctionJavascript(Method method) {
        String name = method.getName();
        String functionJS = "\t" + name + ": function " + name + "(";

        String args[] = {};
        if (method.isAnnotationPresent(JavascriptInterfaceMethodDescription.class)) {
            JavascriptInterfaceMethodDescription data = method.getAnnotation(JavascriptInterfaceMethodDescription.class);
            args = data.args();
        }

        ArrayList<String> argsList = new ArrayList<>();
        int counter = 0;
        for (String arg : args) {
            counter++;
            String[] parts = arg.split(" ");
            if (parts.length >= 2 && parts[1].replaceAll("[^A-Za-z0-9_]", "").length() != 0) {
                argsList.add(parts[1].replaceAll("[^A-Za-z0-9_]", ""));
            } else {
                argsList.add("arg" + counter);
            }
        }

        functionJS += TextUtils.join(", ", argsList);

        functionJS += ")\n\t{\n";

        // Promiseable takes precedence over Void when both annotations are present; anything else
        // becomes synchronous.
        if (method.isAnnotationPresent(JavascriptInterfaceMethodPromiseable.class)) {
            functionJS += buildPromiseFunctionContent(method);
        } else if (method.isAnnotationPresent(JavascriptInterfaceMethodVoid.class)) {
            functionJS += buildVoidFunctionContent(method);
        } else {
            functionJS += buildSynchronousFunctionContent(method);
        }

        functionJS += "\t}";

        return functionJS;
    }

    private static String getReturnType(Method method) {
        if (method.isAnnotationPresent(JavascriptInterfaceMethodPromiseable.class)) {
            return "Promise";
        }

        Class<?> type = method.getReturnType();

        if (type.equals(String.class)) {
            return "String";
        }

        if (type.equals(boolean.class)) {
            return "Boolean";
        }

        if (type.equals(int.class) || type.equals(float.class) || type.equals(double.class)) {
            return "Number";
        }

        return null;
    }

    /**
     * All three bodies collect arguments the same way and differ only in the NativeWrapper helper
     * they call and whether they return its result.
     */
    private static String buildPromiseFunctionContent(Method method) {
        String functionJS = "";
        functionJS += "\t\tlet _callee = " + JSONObject.quote(method.getName()) + ";\n";
        functionJS += "\t\tlet _args = window.NativeWrapper._convertArgumentsToArray(arguments);\n";
        functionJS += "\t\treturn window.NativeWrapper._buildPromise(_callee, _args);\n";
        return functionJS;
    }

    private static String buildVoidFunctionContent(Method method) {
        String functionJS = "";
        functionJS += "\t\tlet _callee = " + JSONObject.quote(method.getName()) + ";\n";
        functionJS += "\t\tlet _args = window.NativeWrapper._convertArgumentsToArray(arguments);\n";
        functionJS += "\t\twindow.NativeWrapper._runNativeMethod(_callee, _args);\n";
        return functionJS;
    }

    private static String buildSynchronousFunctionContent(Method method) {
        String functionJS = "";
        functionJS += "\t\tlet _callee = " + JSONObject.quote(method.getName()) + ";\n";
        functionJS += "\t\tlet _args = window.NativeWrapper._convertArgumentsToArray(arguments);\n";
        functionJS += "\t\treturn window.NativeWrapper._runSynchronous(_callee, _args);\n";
        return functionJS;
    }

    /**
     * Takes only static fields declared directly on the class, whatever their visibility;
     * inherited fields are not included.
     */
    private static Collection<Field> getJavascriptInterfaceStaticFields(Class<?> cls) {
        Collection<Field> list = new ArrayList<>();
        for (Field field : cls.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers())) {
                list.add(field);
            }
        }
        return list;
    }

    /**
     * Walks from the class up to, but excluding, Object, gathering declared methods marked
     * JavascriptInterface but not JavascriptInterfaceMethodHidden; an overriding and an overridden
     * method are both collected.
     */
    private static Collection<Method> getAccessibleJavascriptInterfaceMethods(Class<?> cls) {
        Collection<Method> list = new ArrayList<>();
        while (cls != Object.class) {
            Collection<Method> all = new ArrayList<>(Arrays.asList(cls.getDeclaredMethods()));
            for (Method method : all) {
                if (!method.isAnnotationPresent(JavascriptInterface.class)) {
                    continue;
                }
                if (method.isAnnotationPresent(JavascriptInterfaceMethodHidden.class)) {
                    continue;
                }
                list.add(method);
            }
            cls = cls.getSuperclass();
        }
        return list;
    }

    /**
     * Keeps one method per name: on a clash the lower heuristic value wins, a tie keeps the
     * earlier one, and subclass methods are seen before superclass ones.
     */
    private static Collection<Method> getUniqueMethodsByName(Collection<Method> methods) {
        HashMap<String, Method> methodsByName = new HashMap<>();
        for (Method method : methods) {
            String name = method.getName();
            if (methodsByName.containsKey(name)) {
                int oldVal = getMethodHeuristicValue(methodsByName.get(name));
                int newVal = getMethodHeuristicValue(method);
                if (oldVal > newVal) {
                    methodsByName.put(name, method);
                }
            } else {
                methodsByName.put(name, method);
            }
        }
        return methodsByName.values();
    }

    /**
     * Scores a described method by its args count plus one, otherwise by its parameter count; e.g.
     * a described one-arg method scores 2 and is replaced by an undescribed one-parameter overload
     * scoring 1.
     */
    private static int getMethodHeuristicValue(Method method) {
        if (method.isAnnotationPresent(JavascriptInterfaceMethodDescription.class)) {
            JavascriptInterfaceMethodDescription data = method.getAnnotation(JavascriptInterfaceMethodDescription.class);
            return data.args().length + 1;
        } else {
            return method.getParameterTypes().length;
        }
    }
}
