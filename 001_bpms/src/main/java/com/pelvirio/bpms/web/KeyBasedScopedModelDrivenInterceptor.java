/*
 * Fills a ScopedModelDriven action's model before the action runs, resolving it in the configured
 * scope under the action's own scope key when it has one, otherwise under the model class name.
 * The setters pass each value to the parent and keep a copy that intercept reads.
 */
package com.pelvirio.bpms.web;

import com.opensymphony.xwork2.ActionContext;
import com.opensymphony.xwork2.ActionInvocation;
import com.opensymphony.xwork2.ObjectFactory;
import com.opensymphony.xwork2.XWorkException;
import com.opensymphony.xwork2.inject.Inject;
import com.opensymphony.xwork2.interceptor.ScopedModelDriven;
import com.opensymphony.xwork2.interceptor.ScopedModelDrivenInterceptor;

public class KeyBasedScopedModelDrivenInterceptor extends ScopedModelDrivenInterceptor {
    private String scope;
    private String className;
    private ObjectFactory objectFactory;

    @Inject
    public void setObjectFactory(ObjectFactory factory) {
        super.setObjectFactory(factory);
        this.objectFactory = factory;
    }

    public void setScope(String scope) {
        super.setScope(scope);
        this.scope = scope;
    }

    public void setClassName(String className) {
        super.setClassName(className);
        this.className = className;
    }

    /**
     * アクションのスコープキーをモデル名として使用します。
     */
    public String intercept(ActionInvocation invocation) throws Exception {
        Object action = invocation.getAction();
        // The instance is shared by every request on its stack, so the name is kept per call.
        if(action instanceof ScopedModelDriven) {
        	ScopedModelDriven modelDriven = (ScopedModelDriven) action;
        	// Only a null model is resolved; an action that already has a model keeps it and its
        	// scope key.
        	if (modelDriven.getModel() == null) {
        		String modelClassName = className;
        		if (modelClassName == null) {
        			try {
        				// Without a configured class name, the declared return type of getModel
        				// names the model class.
        				modelClassName = action.getClass().getMethod("getModel").getReturnType().getName();
        			} catch (NoSuchMethodException e) {
        				throw new XWorkException("The getModel() is not defined in action " + action.getClass(), invocation.getProxy().getConfig());
        			}
        		}
        		// A scope key such as "orderForm" stores the model under that name; a null key
        		// falls back to the class name.
        		String modelName = modelDriven.getScopeKey() != null ? modelDriven.getScopeKey() : modelClassName;
        		modelDriven.setModel(resolveModel(objectFactory, ActionContext.getContext(), modelClassName, scope, modelName));
        		// Recording the name used keeps the action's scope key matching where its model
        		// lives.
        		modelDriven.setScopeKey(modelName);
        	}
        }
        return invocation.invoke();
    }
}
