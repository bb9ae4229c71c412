// Stand-in for Forge 47's net.minecraftforge.registries.DeferredRegister: queues suppliers, runs them in order on RegisterEvent.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.IEventBus;

public class DeferredRegister<T> {
    private final IForgeRegistry<T> registry;
    private final String modid;
    private final List<Entry<? extends T>> entries = new ArrayList<>();
    private boolean attached;
    private boolean registered;

    private DeferredRegister(IForgeRegistry<T> registry, String modid) {
        this.registry = registry;
        this.modid = modid;
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> registry, String modid) {
        return new DeferredRegister<>(registry, modid);
    }

    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        if (registered) {
            throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired");
        }
        RegistryObject<I> object = new RegistryObject<>(new ResourceLocation(modid, name));
        // Duplicate names are accepted here and fail only later, when ForgeRegistry sees the key
        // twice. Forge rejects them in this call.
        entries.add(new Entry<>(object, supplier));
        return object;
    }

    public void register(IEventBus bus) {
        if (attached) {
            throw new IllegalStateException("Cannot register DeferredRegister to more than one event bus");
        }
        attached = true;
        bus.addListener(this::addEntries);
    }

    /**
     * The first RegisterEvent runs every entry. Forge fires RegisterEvent once per registry, and
     * each DeferredRegister acts only on its own registry.
     */
    private void addEntries(RegisterEvent event) {
        if (registered) {
            return;
        }
        registered = true;
        for (Entry<? extends T> entry : entries) {
            entry.run();
        }
    }

    private final class Entry<I extends T> {
        private final RegistryObject<I> object;
        private final Supplier<? extends I> supplier;

        Entry(RegistryObject<I> object, Supplier<? extends I> supplier) {
            this.object = object;
            this.supplier = supplier;
        }

        void run() {
            I value = supplier.get();
            if (value == null) {
                throw new NullPointerException("Supplier for " + object.getId() + " returned null");
            }
            registry.register(object.getId(), value);
            object.fill(value);
        }
    }
}
