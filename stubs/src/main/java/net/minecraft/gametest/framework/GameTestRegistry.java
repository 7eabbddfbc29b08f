// Stand-in for the game API (with NeoForge's template naming): records each registered test and batch hook.
package net.minecraft.gametest.framework;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

public final class GameTestRegistry {
    private static final Collection<TestFunction> TEST_FUNCTIONS = new ArrayList<>();
    private static final Map<String, Consumer<ServerLevel>> BEFORE_BATCH_FUNCTIONS = new HashMap<>();
    private static final Map<String, Consumer<ServerLevel>> AFTER_BATCH_FUNCTIONS = new HashMap<>();

    private GameTestRegistry() {}

    public static void register(Class<?> testClass) {
        for (Method method : testClass.getDeclaredMethods()) register(method);
    }

    public static void register(Method method) {
        GameTest test = method.getAnnotation(GameTest.class);
        if (test != null) TEST_FUNCTIONS.add(turnMethodIntoTestFunction(method, test));
        BeforeBatch before = method.getAnnotation(BeforeBatch.class);
        if (before != null) BEFORE_BATCH_FUNCTIONS.put(before.batch(), level -> invoke(method, level));
        AfterBatch after = method.getAnnotation(AfterBatch.class);
        if (after != null) AFTER_BATCH_FUNCTIONS.put(after.batch(), level -> invoke(method, level));
    }

    public static Collection<TestFunction> getAllTestFunctions() { return TEST_FUNCTIONS; }

    private static TestFunction turnMethodIntoTestFunction(Method method, GameTest test) {
        String className = method.getDeclaringClass().getSimpleName().toLowerCase();
        GameTestHolder holder = method.getDeclaringClass().getAnnotation(GameTestHolder.class);
        String namespace = !test.templateNamespace().isEmpty() ? test.templateNamespace() : holder != null ? holder.value() : "minecraft";
        PrefixGameTestTemplate prefix = method.getAnnotation(PrefixGameTestTemplate.class);
        if (prefix == null) prefix = method.getDeclaringClass().getAnnotation(PrefixGameTestTemplate.class);
        String path = test.template().isEmpty() ? method.getName().toLowerCase() : test.template();
        String structure = namespace + ":" + (prefix == null || prefix.value() ? className + "." : "") + path;
        return new TestFunction(test.batch(), className + "." + method.getName().toLowerCase(), structure, test.timeoutTicks(),
                test.attempts(), test.skyAccess(), helper -> invoke(method, helper));
    }

    /**
     * Always calls the method with a null receiver, so only static test and batch methods can run;
     * the game's registry creates an instance of the declaring class for non-static ones.
     */
    private static void invoke(Method method, Object argument) {
        try {
            method.setAccessible(true);
            method.invoke(null, argument);
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new RuntimeException(exception.getCause());
        } catch (ReflectiveOperationException exception) {
            throw new RuntimeException(exception);
        }
    }
}
