/*
 * Wraps another BundleContext and forwards each call to it with the same arguments, returning its
 * result and letting its exceptions through unchanged. No state is kept besides the delegate, so
 * bundles, listeners, services and data files all live in the wrapped context. A subclass changes
 * behaviour by overriding single methods; the rest keep the wrapped behaviour.
 */
package com.soltator.util.osgi;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.BundleListener;
import org.osgi.framework.Filter;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceFactory;
import org.osgi.framework.ServiceListener;
import org.osgi.framework.ServiceObjects;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

/**
 * A {@link BundleContext} that passes every call to the given one; subclasses override what they change.
 */
public class DelegatingBundleContext implements BundleContext {

    /**
     * Fixed at construction; every method reads it, so each call reaches the same wrapped context.
     */
    private final BundleContext delegate;

    public DelegatingBundleContext(BundleContext delegate) {
        this.delegate = delegate;
    }

    @Override
    public String getProperty(String key) {
        return delegate.getProperty(key);
    }

    @Override
    public Bundle getBundle() {
        // The bundle reported is the wrapped context's own, so this wrapper has no separate
        // identity.
        return delegate.getBundle();
    }

    /**
     * Both install overloads go to the wrapped context, so a subclass wanting to vet installs must
     * override both.
     */
    @Override
    public Bundle installBundle(String location, InputStream input) throws BundleException {
        return delegate.installBundle(location, input);
    }

    @Override
    public Bundle installBundle(String location) throws BundleException {
        return delegate.installBundle(location);
    }

    @Override
    public Bundle getBundle(long id) {
        return delegate.getBundle(id);
    }

    @Override
    public Bundle[] getBundles() {
        return delegate.getBundles();
    }

    /**
     * Listeners are registered on the wrapped context, so an override of an add method needs a
     * matching remove override to reach the same place.
     */
    @Override
    public void addServiceListener(ServiceListener listener, String filter) throws InvalidSyntaxException {
        delegate.addServiceListener(listener, filter);
    }

    @Override
    public void addServiceListener(ServiceListener listener) {
        delegate.addServiceListener(listener);
    }

    @Override
    public void removeServiceListener(ServiceListener listener) {
        delegate.removeServiceListener(listener);
    }

    @Override
    public void addBundleListener(BundleListener listener) {
        delegate.addBundleListener(listener);
    }

    @Override
    public void removeBundleListener(BundleListener listener) {
        delegate.removeBundleListener(listener);
    }

    @Override
    public void addFrameworkListener(FrameworkListener listener) {
        delegate.addFrameworkListener(listener);
    }

    @Override
    public void removeFrameworkListener(FrameworkListener listener) {
        delegate.removeFrameworkListener(listener);
    }

    /**
     * Registrations are made through the wrapped context, so services are attributed to its bundle
     * and are ended through the returned registration, not through this wrapper.
     */
    @Override
    public ServiceRegistration<?> registerService(String[] clazzes, Object service, Dictionary<String, ?> properties) {
        return delegate.registerService(clazzes, service, properties);
    }

    @Override
    public ServiceRegistration<?> registerService(String clazz, Object service, Dictionary<String, ?> properties) {
        return delegate.registerService(clazz, service, properties);
    }

    @Override
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, S service, Dictionary<String, ?> properties) {
        return delegate.registerService(clazz, service, properties);
    }

    @Override
    public <S> ServiceRegistration<S> registerService(Class<S> clazz, ServiceFactory<S> factory, Dictionary<String, ?> properties) {
        return delegate.registerService(clazz, factory, properties);
    }

    /**
     * The String-based lookups return whatever the wrapped context returns, which under OSGi is
     * null, not an empty array, when nothing matches.
     */
    @Override
    public ServiceReference<?>[] getServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
        return delegate.getServiceReferences(clazz, filter);
    }

    @Override
    public ServiceReference<?>[] getAllServiceReferences(String clazz, String filter) throws InvalidSyntaxException {
        return delegate.getAllServiceReferences(clazz, filter);
    }

    @Override
    public ServiceReference<?> getServiceReference(String clazz) {
        return delegate.getServiceReference(clazz);
    }

    @Override
    public <S> ServiceReference<S> getServiceReference(Class<S> clazz) {
        return delegate.getServiceReference(clazz);
    }

    @Override
    public <S> Collection<ServiceReference<S>> getServiceReferences(Class<S> clazz, String filter) throws InvalidSyntaxException {
        return delegate.getServiceReferences(clazz, filter);
    }

    /**
     * getService and ungetService both go to the wrapped context, which keeps the usage count, so
     * each get must be paired with an unget reaching the same delegate.
     */
    @Override
    public <S> S getService(ServiceReference<S> reference) {
        return delegate.getService(reference);
    }

    @Override
    public boolean ungetService(ServiceReference<?> reference) {
        return delegate.ungetService(reference);
    }

    @Override
    public <S> ServiceObjects<S> getServiceObjects(ServiceReference<S> reference) {
        return delegate.getServiceObjects(reference);
    }

    @Override
    public File getDataFile(String filename) {
        // The file lives in the wrapped bundle's storage area; OSGi lets this be null where there
        // is no file system support.
        return delegate.getDataFile(filename);
    }

    @Override
    public Filter createFilter(String filter) throws InvalidSyntaxException {
        // Parsing is done by the wrapped context, and a syntax error surfaces as its
        // InvalidSyntaxException.
        return delegate.createFilter(filter);
    }

    @Override
    public Bundle getBundle(String location) {
        return delegate.getBundle(location);
    }
}
