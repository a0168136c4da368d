package dev.peltatec.mobilenetworksiot.automation;
import dev.peltatec.mobilenetworksiot.device.DeviceRecord;
import dev.peltatec.mobilenetworksiot.device.DiagnosticsInstrumented;
import dev.peltatec.mobilenetworksiot.device.IoTDiagnostics;
import java.lang.invoke.CallSite;
import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.invoke.TypeDescriptor;
import java.lang.invoke.WrongMethodTypeException;
import java.lang.runtime.ObjectMethods;
import java.util.concurrent.atomic.AtomicReferenceArray;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

@DiagnosticsInstrumented
public final class AutomationRuntime {

    @DiagnosticsInstrumented
    private record StockEntry(ItemStack stack, long count) {
        /**
         * The canonical constructor is written out so creation is reported. Fields are assigned as
         * given, with no null or range check on stack or count.
         */
        private StockEntry(ItemStack stack, long count) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#<init>(Lnet/minecraft/world/item/ItemStack;J)V");
            try {
                this.stack = stack;
                this.count = count;
                return;
            } catch (Throwable e) {
                // Reports and rethrows the same throwable. The rethrow compiles without a throws
                // clause only while the try body throws no checked exception.
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#<init>(Lnet/minecraft/world/item/ItemStack;J)V", e, null);
                throw e;
            }
        }

        @Override
        public final String toString() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#toString()Ljava/lang/String;");
            try {
                return toStringSite(this);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#toString()Ljava/lang/String;", e, null);
                throw e;
            }
        }

        @Override
        public final int hashCode() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#hashCode()I");
            try {
                return hashCodeSite(this);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#hashCode()I", e, null);
                throw e;
            }
        }

        @Override
        public final boolean equals(Object other) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#equals(Ljava/lang/Object;)Z");
            try {
                return equalsSite(this, other);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#equals(Ljava/lang/Object;)Z", e, null);
                throw e;
            }
        }

        public ItemStack stack() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#stack()Lnet/minecraft/world/item/ItemStack;");
            try {
                return stack;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#stack()Lnet/minecraft/world/item/ItemStack;", e, null);
                throw e;
            }
        }

        public long count() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#count()J");
            try {
                return count;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$StockEntry#count()J", e, null);
                throw e;
            }
        }

        // Links ObjectMethods.bootstrap once per cell, the way a record's generated methods do.
        private static String toStringSite(StockEntry entry) {
            // Once linked, this is a single volatile read of cell 6.
            Linkage$ linked = Linkage$.cells.get(6);
            if (linked == null) {
                try {
                    // The trailing getters are collected into the MethodHandle[] parameter because
                    // the handle found for bootstrap is variable arity. Their order fixes
                    // component order, and "stack;count" must name them in that same order.
                    linked = Linkage$.keep(6, Linkage$.site(objectMethodsBootstrap(), MethodHandles.lookup(), "toString", toStringType(), StockEntry.class, "stack;count", stackGetter(), countGetter()), null);
                } catch (LinkageError error) {
                    // A failed link is cached too, so toString keeps throwing the same error
                    // instead of relinking.
                    linked = Linkage$.keep(6, null, error);
                }
            }
            try {
                // The (String) cast and the StockEntry argument make the exact call type
                // (StockEntry)String, which must equal toStringType(); changing either breaks
                // invokeExact. Exceptions thrown by the target, and a cached linkage error from
                // get(), leave unwrapped through pass.
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(entry);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodHandle objectMethodsBootstrap() {
            Linkage$ linked = Linkage$.cells.get(7);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(7, MethodHandles.lookup().findStatic(ObjectMethods.class, "bootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(7, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(7, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            // Must match ObjectMethods.bootstrap's declared signature exactly; otherwise
            // findStatic fails and the resulting NoSuchMethodError is cached in cell 7.
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, TypeDescriptor.class, Class.class, String.class, MethodHandle[].class};
            return MethodType.methodType(Object.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {StockEntry.class};
            return MethodType.methodType(String.class, parameters);
        }

        private static MethodHandle stackGetter() {
            Linkage$ linked = Linkage$.cells.get(8);
            if (linked == null) {
                try {
                    // The lookup belongs to StockEntry, which is what grants access to its private
                    // field; this is why each record links through its own copies of these helpers
                    // and its own cells.
                    linked = Linkage$.keep(8, MethodHandles.lookup().findGetter(StockEntry.class, "stack", ItemStack.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(8, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(8, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodHandle countGetter() {
            Linkage$ linked = Linkage$.cells.get(9);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(9, MethodHandles.lookup().findGetter(StockEntry.class, "count", long.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(9, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(9, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static int hashCodeSite(StockEntry entry) {
            Linkage$ linked = Linkage$.cells.get(10);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(10, Linkage$.site(objectMethodsBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), StockEntry.class, "stack;count", stackGetter(), countGetter()), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(10, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(entry);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {StockEntry.class};
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean equalsSite(StockEntry entry, Object other) {
            Linkage$ linked = Linkage$.cells.get(11);
            if (linked == null) {
                try {
                    // The type is (StockEntry, Object)boolean; other may be null or any object,
                    // and the bootstrap's equals returns false for anything that is not a
                    // StockEntry.
                    linked = Linkage$.keep(11, Linkage$.site(objectMethodsBootstrap(), MethodHandles.lookup(), "equals", equalsType(), StockEntry.class, "stack;count", stackGetter(), countGetter()), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(11, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(entry, other);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {StockEntry.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    @DiagnosticsInstrumented
    public record Endpoint(ServerLevel level, DeviceRecord gateway, BlockPos pos) {
        public Endpoint(ServerLevel level, DeviceRecord gateway, BlockPos pos) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#<init>(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/core/BlockPos;)V");
            try {
                this.level = level;
                this.gateway = gateway;
                this.pos = pos;
                return;
            } catch (Throwable e) {
                // Unlike the other hooks, the constructor hands its gateway argument to the
                // report.
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#<init>(Lnet/minecraft/server/level/ServerLevel;Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;Lnet/minecraft/core/BlockPos;)V", e, gateway);
                throw e;
            }
        }

        @Override
        public final String toString() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#toString()Ljava/lang/String;");
            try {
                return toStringSite(this);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#toString()Ljava/lang/String;", e, null);
                throw e;
            }
        }

        @Override
        public final int hashCode() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#hashCode()I");
            try {
                return hashCodeSite(this);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#hashCode()I", e, null);
                throw e;
            }
        }

        @Override
        public final boolean equals(Object other) {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#equals(Ljava/lang/Object;)Z");
            try {
                return equalsSite(this, other);
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#equals(Ljava/lang/Object;)Z", e, null);
                throw e;
            }
        }

        public ServerLevel level() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#level()Lnet/minecraft/server/level/ServerLevel;");
            try {
                return level;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#level()Lnet/minecraft/server/level/ServerLevel;", e, null);
                throw e;
            }
        }

        public DeviceRecord gateway() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#gateway()Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;");
            try {
                return gateway;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#gateway()Ldev/peltatec/mobilenetworksiot/device/DeviceRecord;", e, null);
                throw e;
            }
        }

        public BlockPos pos() {
            IoTDiagnostics.hit("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#pos()Lnet/minecraft/core/BlockPos;");
            try {
                return pos;
            } catch (Throwable e) {
                IoTDiagnostics.unexpected("dev.peltatec.mobilenetworksiot.automation.AutomationRuntime$Endpoint#pos()Lnet/minecraft/core/BlockPos;", e, null);
                throw e;
            }
        }

        // Links ObjectMethods.bootstrap once per cell, the way a record's generated methods do.
        private static String toStringSite(Endpoint endpoint) {
            Linkage$ linked = Linkage$.cells.get(12);
            if (linked == null) {
                try {
                    // Links the same way as StockEntry, over level, gateway and pos in that order;
                    // cells 12 to 18 belong to this record.
                    linked = Linkage$.keep(12, Linkage$.site(objectMethodsBootstrap(), MethodHandles.lookup(), "toString", toStringType(), Endpoint.class, "level;gateway;pos", levelGetter(), gatewayGetter(), posGetter()), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(12, null, error);
                }
            }
            try {
                return (String) ((CallSite) linked.get()).getTarget().invokeExact(endpoint);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodHandle objectMethodsBootstrap() {
            Linkage$ linked = Linkage$.cells.get(13);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(13, MethodHandles.lookup().findStatic(ObjectMethods.class, "bootstrap", bootstrapType()), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(13, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(13, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodType bootstrapType() {
            Class<?>[] parameters = {MethodHandles.Lookup.class, String.class, TypeDescriptor.class, Class.class, String.class, MethodHandle[].class};
            return MethodType.methodType(Object.class, parameters);
        }

        private static MethodType toStringType() {
            Class<?>[] parameters = {Endpoint.class};
            return MethodType.methodType(String.class, parameters);
        }

        private static MethodHandle levelGetter() {
            Linkage$ linked = Linkage$.cells.get(14);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(14, MethodHandles.lookup().findGetter(Endpoint.class, "level", ServerLevel.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(14, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(14, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodHandle gatewayGetter() {
            Linkage$ linked = Linkage$.cells.get(15);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(15, MethodHandles.lookup().findGetter(Endpoint.class, "gateway", DeviceRecord.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(15, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(15, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static MethodHandle posGetter() {
            Linkage$ linked = Linkage$.cells.get(16);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(16, MethodHandles.lookup().findGetter(Endpoint.class, "pos", BlockPos.class), null);
                } catch (ReflectiveOperationException error) {
                    linked = Linkage$.keep(16, null, Linkage$.failure(error));
                } catch (LinkageError error) {
                    linked = Linkage$.keep(16, null, error);
                }
            }
            return (MethodHandle) linked.get();
        }

        private static int hashCodeSite(Endpoint endpoint) {
            Linkage$ linked = Linkage$.cells.get(17);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(17, Linkage$.site(objectMethodsBootstrap(), MethodHandles.lookup(), "hashCode", hashCodeType(), Endpoint.class, "level;gateway;pos", levelGetter(), gatewayGetter(), posGetter()), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(17, null, error);
                }
            }
            try {
                return (int) ((CallSite) linked.get()).getTarget().invokeExact(endpoint);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodType hashCodeType() {
            Class<?>[] parameters = {Endpoint.class};
            return MethodType.methodType(int.class, parameters);
        }

        private static boolean equalsSite(Endpoint endpoint, Object other) {
            Linkage$ linked = Linkage$.cells.get(18);
            if (linked == null) {
                try {
                    linked = Linkage$.keep(18, Linkage$.site(objectMethodsBootstrap(), MethodHandles.lookup(), "equals", equalsType(), Endpoint.class, "level;gateway;pos", levelGetter(), gatewayGetter(), posGetter()), null);
                } catch (LinkageError error) {
                    linked = Linkage$.keep(18, null, error);
                }
            }
            try {
                return (boolean) ((CallSite) linked.get()).getTarget().invokeExact(endpoint, other);
            } catch (Throwable thrown) {
                throw Linkage$.pass(thrown);
            }
        }

        private static MethodType equalsType() {
            Class<?>[] parameters = {Endpoint.class, Object.class};
            return MethodType.methodType(boolean.class, parameters);
        }
    }

    // Lazily linked call sites and handles, one cell each; the first stored value or linkage error wins.
    private static final class Linkage$ {
        /**
         * Every index used below must be under 19 and belong to exactly one site or handle, since
         * a shared index would hand one site's target to another.
         */
        static final AtomicReferenceArray<Linkage$> cells = new AtomicReferenceArray<>(19);
        final Object value;
        final LinkageError error;

        Linkage$(Object value, LinkageError error) {
            this.value = value;
            this.error = error;
        }

        static Linkage$ keep(int cell, Object value, LinkageError error) {
            // Only the first store into an empty cell succeeds. A racing thread's result, success
            // or error, is dropped, and every caller goes on with the stored entry, so each cell
            // yields one shared value.
            cells.compareAndSet(cell, null, new Linkage$(value, error));
            return cells.get(cell);
        }

        Object get() {
            // A stored linkage failure is rethrown on every later call, the same instance each
            // time; the cell is never linked again.
            if (error != null) throw error;
            return value;
        }

        static Object site(MethodHandle bootstrap, Object... arguments) {
            try {
                Object made = bootstrap.invokeWithArguments(arguments);
                if (!(made instanceof CallSite)) throw new ClassCastException();
                // arguments[2] is the requested MethodType. The target must match it exactly
                // because callers use invokeExact, so a mismatch fails once here at link time
                // rather than on every call.
                if (!((CallSite) made).getTarget().type().equals(arguments[2])) throw new WrongMethodTypeException();
                return made;
            } catch (Error error) {
                // Errors pass unwrapped. Callers cache only LinkageErrors, so others such as
                // OutOfMemoryError leave the cell empty and the next call links again.
                throw error;
            } catch (Throwable thrown) {
                // Anything that is not an Error, including the ClassCastException and
                // WrongMethodTypeException above, leaves as a BootstrapMethodError, which is a
                // LinkageError and so is cached by the callers' catch.
                throw new BootstrapMethodError(thrown);
            }
        }

        static Object constant(MethodHandle bootstrap, Object... arguments) {
            try {
                // A bootstrap with fewer than two parameters, or without a Lookup first, cannot
                // take the lookup, name and type arguments, so it is rejected before being
                // invoked.
                if (bootstrap.type().parameterCount() < 2 || bootstrap.type().parameterType(0) != MethodHandles.Lookup.class) throw new BootstrapMethodError();
                // arguments[2] is the expected Class. Passing the result through identity of it
                // casts it to that type, unboxing for a primitive, so a value of the wrong kind
                // fails here as a BootstrapMethodError.
                return MethodHandles.identity((Class<?>) arguments[2]).invoke(bootstrap.invokeWithArguments(arguments));
            } catch (Error error) {
                throw error;
            } catch (Throwable thrown) {
                throw new BootstrapMethodError(thrown);
            }
        }

        static LinkageError failure(ReflectiveOperationException thrown) {
            // A LinkageError already carried as the cause is returned as is, so the original error
            // surfaces instead of a new wrapper.
            if (thrown.getCause() instanceof LinkageError linkage) return linkage;
            // This default covers any other reflective failure. The checks below test disjoint
            // exception types, so at most one replaces it.
            LinkageError error = new IncompatibleClassChangeError(thrown.getMessage());
            if (thrown instanceof IllegalAccessException) error = new IllegalAccessError(thrown.getMessage());
            if (thrown instanceof NoSuchMethodException) error = new NoSuchMethodError(thrown.getMessage());
            if (thrown instanceof NoSuchFieldException) error = new NoSuchFieldError(thrown.getMessage());
            // The cause is the underlying cause when there is one, otherwise the reflective
            // exception itself.
            error.initCause(thrown.getCause() == null ? thrown : thrown.getCause());
            return error;
        }

        static <T extends Throwable> RuntimeException pass(Throwable thrown) throws T {
            // The unchecked cast lets any Throwable, checked or not, leave a method that declares
            // none. The RuntimeException return type only lets callers write throw pass(...); this
            // never returns normally.
            throw (T) thrown;
        }
    }
}
