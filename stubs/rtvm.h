/*
 * Plain stand-in for the realtime JVM's native runtime: the declarations its C files share.
 * agent.c holds Agent_OnLoad, memory.c the memory areas, stacks and thread start/end protocol,
 * events.c the dispatchers, timers, signals and the rest.
 */
#ifndef RTVM_H
#define RTVM_H

#include <jni.h>
#include <jvmti.h>

extern JavaVM *rtvm_vm;
extern jvmtiEnv *rtvm_jvmti;

/* events.c: agent.c calls it once from the VMInit callback. */
void rtvm_events_vminit(JNIEnv *env);

/* memory.c: the JVMTI ThreadStart/ThreadEnd work, run in the starting/dying thread. */
void rtvm_thread_start(JNIEnv *env, jthread thread);
void rtvm_thread_end(JNIEnv *env, jthread thread);

/* memory.c: the live thread whose RealtimeThread.setExecEnv got ee (a local ref), or NULL. */
jobject rtvm_thread_of_ee(JNIEnv *env, jlong ee);

#endif
