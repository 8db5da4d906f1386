/*
 * Plain stand-in for the realtime JVM's native runtime: the JVMTI agent entry. It takes the
 * JVMTI environment and runs the VM start and thread start/end hooks.
 */
#include <stdio.h>
#include <string.h>
#include "rtvm.h"

JavaVM *rtvm_vm;
jvmtiEnv *rtvm_jvmti;

static void JNICALL on_vm_init(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
    rtvm_events_vminit(env);
}

static void JNICALL on_thread_start(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
    rtvm_thread_start(env, thread);
}

static void JNICALL on_thread_end(jvmtiEnv *jvmti, JNIEnv *env, jthread thread)
{
    rtvm_thread_end(env, thread);
}

JNIEXPORT jint JNICALL Agent_OnLoad(JavaVM *vm, char *options, void *reserved)
{
    jvmtiCapabilities caps;
    jvmtiEventCallbacks cb;

    rtvm_vm = vm;
    if ((*vm)->GetEnv(vm, (void **)&rtvm_jvmti, JVMTI_VERSION_1_2) != JNI_OK) {
        fprintf(stderr, "rtvm: no JVMTI 1.2 environment\n");
        return JNI_ERR;
    }
    memset(&caps, 0, sizeof caps);
    caps.can_tag_objects = 1;                /* objects attributed to memory areas */
    caps.can_signal_thread = 1;              /* StopThread delivers asynchronous interrupts */
    caps.can_access_local_variables = 1;     /* GetLocalInstance: the object a constructor builds */
    if ((*rtvm_jvmti)->AddCapabilities(rtvm_jvmti, &caps) != JVMTI_ERROR_NONE) {
        fprintf(stderr, "rtvm: cannot add the JVMTI capabilities\n");
        return JNI_ERR;
    }
    memset(&cb, 0, sizeof cb);
    cb.VMInit = on_vm_init;
    cb.ThreadStart = on_thread_start;
    cb.ThreadEnd = on_thread_end;
    (*rtvm_jvmti)->SetEventCallbacks(rtvm_jvmti, &cb, sizeof cb);
    (*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, JVMTI_ENABLE, JVMTI_EVENT_VM_INIT, NULL);
    (*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_START, NULL);
    (*rtvm_jvmti)->SetEventNotificationMode(rtvm_jvmti, JVMTI_ENABLE, JVMTI_EVENT_THREAD_END, NULL);
    return JNI_OK;
}
