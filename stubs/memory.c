/*
 * Plain stand-in for the realtime JVM's native runtime: memory areas, the per-thread memory-area
 * stacks, the thread start/end protocol, size estimates, memory parameters and semaphores.
 *
 * Objects stay in the Java heap. Each area has a record (id, type, size, consumed bytes, portal);
 * its id is the area's nativeMemoryAreaInfoPtr. An object made while its thread's allocation
 * context (top of its stack) is not the heap carries the JVMTI tag (generation << 32 | id);
 * reclaiming an area bumps its generation, so older tags no longer name it. Untagged = heap.
 * One mutex guards all records and stacks; no Java code runs while it is held.
 */
#include <errno.h>
#include <pthread.h>
#include <semaphore.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include "rtvm.h"

#define JNI(f) (*env)->f
#define TI(f) (*rtvm_jvmti)->f

enum { T_HEAP = 1, T_IMMORTAL = 2, T_SCOPED = 3, T_STORAGE = 4 };

typedef struct area {
    jint id, type;
    jint gen;
    jlong size, consumed;
    jweak obj;
    jobject portal;
} area;

typedef struct entry {
    jobject area;               /* global ref */
    jint id, type;
} entry;

typedef struct stack {
    entry *e;
    int n, cap;
} stack;

typedef struct saved {          /* a stack put aside by executeInAreaBegin */
    jlong token;
    stack st;
    struct saved *next;
} saved;

typedef struct thr {
    jweak thread;
    jint ee;                    /* 0 until the start hook gives a RealtimeThread its ee */
    struct timespec since;      /* when ee was set */
    stack st;
    saved *saved;
    jint ctx;                   /* area id the sampler charges, 0 = heap */
    jobject initial;            /* initial area pushed by the start hook (global ref) */
    jlong immortal_used, area_used;
    struct thr *next;
} thr;

static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
#define LOCK() pthread_mutex_lock(&mu)
#define UNLOCK() pthread_mutex_unlock(&mu)

static area **areas;            /* indexed by id */
static jint areas_cap, next_area_id = 1;
static thr *threads;
static __thread thr *me;
static jint next_ee;
static jlong next_token;
static int nonheap;             /* threads whose ctx is not the heap */

static jobject g_heap, g_immortal;      /* the singletons */
static jint g_immortal_id;
static jfieldID fid_info, fid_size;     /* MemoryArea.nativeMemoryAreaInfoPtr, memorySize */

static jclass g_rtt;                    /* RealtimeThread, known once one is constructed */
static jmethodID mid_set_ee, mid_prestart, mid_periodic, mid_shutdown, mid_push, mid_pop, mid_set_prio;
static jfieldID fid_area, fid_start_stack, fid_rt_prio;

static jclass g_sampler;                /* rtvm.AllocationSampler once registered */
static jfieldID fid_contexts;
static int sampler_state;               /* 0 not tried, 1 registering, 2 done, 3 unavailable */
static jmethodID upcalls[32];           /* methods through which the JVM runs Java code for itself */
static int nupcalls;

/* ---------------------------------------------------------------- helpers */

static void throw_new(JNIEnv *env, const char *cls, const char *msg)
{
    jclass c = JNI(FindClass)(env, cls);
    if (c)
        JNI(ThrowNew)(env, c, msg);
}

/* Prints and clears a Java exception raised by a call made from a JVMTI callback. */
static void describe(JNIEnv *env)
{
    if (JNI(ExceptionCheck)(env))
        JNI(ExceptionDescribe)(env);
}

static void init_area_fields(JNIEnv *env, jobject obj)
{
    if (fid_info)
        return;
    jclass c = JNI(GetObjectClass)(env, obj);
    fid_size = JNI(GetFieldID)(env, c, "memorySize", "J");
    fid_info = JNI(GetFieldID)(env, c, "nativeMemoryAreaInfoPtr", "J");
}

static jint area_id(JNIEnv *env, jobject obj)
{
    if (!obj)
        return 0;
    init_area_fields(env, obj);
    return fid_info ? (jint)JNI(GetLongField)(env, obj, fid_info) : 0;
}

/* Under the lock. */
static area *area_at(jint id)
{
    return id > 0 && id < areas_cap ? areas[id] : NULL;
}

static jlong tag_of(area *a)
{
    return ((jlong)a->gen << 32) | (jlong)a->id;
}

/* Under the lock: the record's objects are forgotten, its bytes and portal dropped. */
static void reset_area(JNIEnv *env, area *a)
{
    a->consumed = 0;
    a->gen++;
    if (a->portal) {
        JNI(DeleteGlobalRef)(env, a->portal);
        a->portal = NULL;
    }
}

/* Gives obj a record of this type and size (a fresh one unless it has one) and returns its id. */
static jint register_area(JNIEnv *env, jobject obj, jint type, jlong size)
{
    jint id = area_id(env, obj);
    if (JNI(ExceptionCheck)(env))
        return 0;
    jweak w = JNI(NewWeakGlobalRef)(env, obj);
    LOCK();
    area *a = area_at(id);
    if (a) {
        a->type = type;
        a->size = size;
        JNI(DeleteWeakGlobalRef)(env, w);
    } else {
        id = next_area_id++;
        if (id >= areas_cap) {
            jint cap = areas_cap ? areas_cap * 2 : 64;
            areas = realloc(areas, cap * sizeof *areas);
            memset(areas + areas_cap, 0, (cap - areas_cap) * sizeof *areas);
            areas_cap = cap;
        }
        a = calloc(1, sizeof *a);
        a->id = id;
        a->type = type;
        a->gen = 1;
        a->size = size;
        a->obj = w;
        areas[id] = a;
    }
    UNLOCK();
    JNI(SetLongField)(env, obj, fid_info, id);
    return id;
}

static void stack_push(JNIEnv *env, stack *s, jobject obj, jint id, jint type)
{
    if (s->n == s->cap) {
        s->cap = s->cap ? s->cap * 2 : 8;
        s->e = realloc(s->e, s->cap * sizeof *s->e);
    }
    s->e[s->n].area = JNI(NewGlobalRef)(env, obj);
    s->e[s->n].id = id;
    s->e[s->n].type = type;
    s->n++;
}

static void stack_clear(JNIEnv *env, stack *s)
{
    while (s->n > 0)
        JNI(DeleteGlobalRef)(env, s->e[--s->n].area);
    free(s->e);
    s->e = NULL;
    s->cap = 0;
}

/* Topmost index of obj in s, or -1. */
static int stack_find(JNIEnv *env, stack *s, jobject obj)
{
    for (int i = s->n - 1; i >= 0; i--)
        if (JNI(IsSameObject)(env, s->e[i].area, obj))
            return i;
    return -1;
}

/* Under the lock: tells the sampler how many threads allocate outside the heap. */
static void mirror_contexts(JNIEnv *env)
{
    if (g_sampler)
        JNI(SetStaticIntField)(env, g_sampler, fid_contexts, nonheap);
}

/* Under the lock: the allocation context follows the top of the stack. */
static void set_ctx(JNIEnv *env, thr *t)
{
    entry *top = t->st.n ? &t->st.e[t->st.n - 1] : NULL;
    jint ctx = top && top->type != T_HEAP ? top->id : 0;
    if ((ctx != 0) != (t->ctx != 0)) {
        nonheap += ctx ? 1 : -1;
        mirror_contexts(env);
    }
    t->ctx = ctx;
}

/* This thread's record, made on first use (plain Java threads get one too). */
static thr *self(JNIEnv *env)
{
    if (me)
        return me;
    jthread cur = NULL;
    TI(GetCurrentThread)(rtvm_jvmti, &cur);
    thr *t = calloc(1, sizeof *t);
    t->thread = cur ? JNI(NewWeakGlobalRef)(env, cur) : NULL;
    if (cur)
        JNI(DeleteLocalRef)(env, cur);
    LOCK();
    t->next = threads;
    threads = t;
    UNLOCK();
    return me = t;
}

/* Under the lock. */
static thr *thread_by_ee(jlong ee)
{
    if (ee == 0)
        return NULL;
    for (thr *t = threads; t; t = t->next)
        if (t->ee == ee)
            return t;
    return NULL;
}

/* Under the lock. */
static thr *thread_by_object(JNIEnv *env, jobject thread)
{
    if (!thread)
        return NULL;
    if (me && JNI(IsSameObject)(env, me->thread, thread))
        return me;
    for (thr *t = threads; t; t = t->next)
        if (t->thread && JNI(IsSameObject)(env, t->thread, thread))
            return t;
    return NULL;
}

static jobject heap_instance(JNIEnv *env)
{
    if (g_heap)
        return JNI(NewLocalRef)(env, g_heap);
    jclass c = JNI(FindClass)(env, "javax/realtime/HeapMemory");
    if (!c)
        return NULL;
    jmethodID m = JNI(GetStaticMethodID)(env, c, "instance", "()Ljavax/realtime/HeapMemory;");
    return m ? JNI(CallStaticObjectMethod)(env, c, m) : NULL;
}

static jobject immortal_instance(JNIEnv *env)
{
    if (g_immortal)
        return JNI(NewLocalRef)(env, g_immortal);
    jclass c = JNI(FindClass)(env, "javax/realtime/ImmortalMemory");
    if (!c)
        return NULL;
    jmethodID m = JNI(GetStaticMethodID)(env, c, "instance", "()Ljavax/realtime/ImmortalMemory;");
    return m ? JNI(CallStaticObjectMethod)(env, c, m) : NULL;
}

/*
 * True when obj is the object a constructor running in this thread is building. The sampler
 * hears of an object only once its constructor returns, so until then it is untagged.
 */
static int under_construction(JNIEnv *env, jobject obj)
{
    jvmtiFrameInfo fr[256];
    jint n = 0;
    TI(GetStackTrace)(rtvm_jvmti, NULL, 0, 256, fr, &n);
    for (jint i = 0; i < n; i++) {
        jobject self_ = NULL;
        char *name = NULL;
        TI(GetMethodName)(rtvm_jvmti, fr[i].method, &name, NULL, NULL);
        int ctor = name && !strcmp(name, "<init>");
        TI(Deallocate)(rtvm_jvmti, (unsigned char *)name);
        if (!ctor || TI(GetLocalInstance)(rtvm_jvmti, NULL, i, &self_) != JVMTI_ERROR_NONE)
            continue;
        int same = JNI(IsSameObject)(env, self_, obj);
        JNI(DeleteLocalRef)(env, self_);
        if (same)
            return 1;
    }
    return 0;
}

/*
 * The area obj was attributed to; an object still under construction is in the current
 * allocation context; the heap when untagged or its area is gone.
 */
static jobject area_of(JNIEnv *env, jobject obj)
{
    jlong tag = 0;
    jint id = 0, gen = 0;
    jobject r = NULL;
    TI(GetTag)(rtvm_jvmti, obj, &tag);
    if (tag) {
        id = (jint)(tag & 0xffffffff);
        gen = (jint)(tag >> 32);
    } else if (me && me->ctx && under_construction(env, obj)) {
        id = me->ctx;
    }
    if (id) {
        LOCK();
        area *a = area_at(id);
        if (a && (gen == 0 || a->gen == gen))
            r = JNI(NewLocalRef)(env, a->obj);
        UNLOCK();
    }
    return r ? r : heap_instance(env);
}

/* Adds the methods of class cls whose names start with one of the prefixes. */
static void add_upcalls(JNIEnv *env, const char *cls, const char *const *prefixes)
{
    jclass c = JNI(FindClass)(env, cls);
    jint n = 0;
    jmethodID *ms = NULL;
    if (!c) {
        JNI(ExceptionClear)(env);
        return;
    }
    TI(GetClassMethods)(rtvm_jvmti, c, &n, &ms);
    for (jint i = 0; i < n && nupcalls < 32; i++) {
        char *name = NULL;
        TI(GetMethodName)(rtvm_jvmti, ms[i], &name, NULL, NULL);
        for (const char *const *p = prefixes; name && *p; p++)
            if (!strncmp(name, *p, strlen(*p))) {
                upcalls[nupcalls++] = ms[i];
                break;
            }
        TI(Deallocate)(rtvm_jvmti, (unsigned char *)name);
    }
    TI(Deallocate)(rtvm_jvmti, (unsigned char *)ms);
}

/* The entry points through which the JVM runs Java code for itself: call-site linking, class
 * loading, and the class-file transformers of -javaagent agents. */
static void init_upcalls(JNIEnv *env)
{
    static const char *const link[] = { "link", "find", NULL };
    static const char *const load[] = { "loadClass", NULL };
    static const char *const transform[] = { "transform", NULL };
    add_upcalls(env, "java/lang/invoke/MethodHandleNatives", link);
    add_upcalls(env, "java/lang/ClassLoader", load);
    add_upcalls(env, "sun/instrument/InstrumentationImpl", transform);
}

/*
 * True while the JVM runs Java code of its own in this thread (see init_upcalls): what that
 * allocates is the JVM's, not the current memory area's.
 */
static int in_jvm_upcall(void)
{
    jvmtiFrameInfo fr[256];
    jint n = 0;
    TI(GetStackTrace)(rtvm_jvmti, NULL, 0, 256, fr, &n);
    for (jint i = 0; i < n; i++)
        for (int j = 0; j < nupcalls; j++)
            if (fr[i].method == upcalls[j])
                return 1;
    return 0;
}

/* Registers the allocation sampler with the instrumenter (loaded with -javaagent). */
static void ensure_sampler(JNIEnv *env)
{
    if (__atomic_load_n(&sampler_state, __ATOMIC_ACQUIRE) != 0)
        return;
    int expect = 0;
    if (!__atomic_compare_exchange_n(&sampler_state, &expect, 1, 0, __ATOMIC_ACQ_REL, __ATOMIC_ACQUIRE))
        return;
    jthrowable pending = JNI(ExceptionOccurred)(env);
    if (pending)
        JNI(ExceptionClear)(env);
    jclass c = JNI(FindClass)(env, "rtvm/AllocationSampler");
    jmethodID m = c ? JNI(GetStaticMethodID)(env, c, "register", "()V") : NULL;
    if (m)
        JNI(CallStaticVoidMethod)(env, c, m);
    if (!m || JNI(ExceptionCheck)(env)) {
        JNI(ExceptionClear)(env);
        fprintf(stderr, "rtvm: allocation instrumenter not loaded (-javaagent); "
                "every object counts as a heap object\n");
        __atomic_store_n(&sampler_state, 3, __ATOMIC_RELEASE);
    } else {
        init_upcalls(env);
        jclass g = JNI(NewGlobalRef)(env, c);
        jfieldID f = JNI(GetStaticFieldID)(env, c, "contexts", "I");
        LOCK();
        fid_contexts = f;
        g_sampler = g;
        mirror_contexts(env);
        UNLOCK();
        __atomic_store_n(&sampler_state, 2, __ATOMIC_RELEASE);
    }
    if (pending)
        JNI(Throw)(env, pending);
}

/* Charges size bytes to area id for thread t and tags obj; OutOfMemoryError past the size. */
static void charge(JNIEnv *env, thr *t, jint id, jobject obj, jlong size)
{
    jlong tag = 0, left = 0;
    int over = 0;
    LOCK();
    area *a = area_at(id);
    if (a && a->type != T_HEAP) {
        if (a->consumed + size > a->size) {
            over = 1;
            left = a->size - a->consumed;
        } else {
            a->consumed += size;
            tag = tag_of(a);
            if (a->type == T_IMMORTAL)
                t->immortal_used += size;
            else
                t->area_used += size;
        }
    }
    UNLOCK();
    if (over) {
        char msg[128];
        snprintf(msg, sizeof msg, "%lld bytes requested, %lld left in the memory area",
                 (long long)size, (long long)left);
        throw_new(env, "java/lang/OutOfMemoryError", msg);
    } else if (tag) {
        TI(SetTag)(rtvm_jvmti, obj, tag);
    }
}

/* Under the lock: false when area is scoped and not on t's stack. */
static int accessible(JNIEnv *env, thr *t, jobject obj, jint type)
{
    return type != T_SCOPED || stack_find(env, &t->st, obj) >= 0;
}

static void throw_inaccessible(JNIEnv *env, thr *t)
{
    if (t->ee)
        throw_new(env, "javax/realtime/InaccessibleAreaException",
                  "the scope is not on the current thread's memory area stack");
    else
        throw_new(env, "java/lang/IllegalThreadStateException",
                  "a java.lang.Thread cannot use a scoped memory area");
}

/* ---------------------------------------------------------------- stacks */

static void push_area(JNIEnv *env, jobject obj)
{
    thr *t = self(env);
    jint id = area_id(env, obj);
    LOCK();
    area *a = area_at(id);
    stack_push(env, &t->st, obj, id, a ? a->type : 0);
    set_ctx(env, t);
    UNLOCK();
}

/* Under the lock: true when some thread's stack, current or put aside, holds area id. */
static int held(jint id)
{
    for (thr *t = threads; t; t = t->next) {
        for (int i = 0; i < t->st.n; i++)
            if (t->st.e[i].id == id)
                return 1;
        for (saved *s = t->saved; s; s = s->next)
            for (int i = 0; i < s->st.n; i++)
                if (s->st.e[i].id == id)
                    return 1;
    }
    return 0;
}

/*
 * Pops the top entry; count >= 0 is the scope's reference count after the exit, read outside
 * the scope's lock, so the area is reset only when no stack holds it any more.
 */
static void pop_area(JNIEnv *env, int count)
{
    thr *t = self(env);
    LOCK();
    if (t->st.n > 0) {
        entry *top = &t->st.e[--t->st.n];
        area *a = area_at(top->id);
        if (count == 0 && a && !held(top->id))
            reset_area(env, a);
        JNI(DeleteGlobalRef)(env, top->area);
        set_ctx(env, t);
    }
    UNLOCK();
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThreadCNI_pushMemoryArea(JNIEnv *env, jclass c, jobject ma)
{
    ensure_sampler(env);
    push_area(env, ma);
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThreadCNI_popMemoryArea(JNIEnv *env, jclass c)
{
    pop_area(env, -1);
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThreadCNI_pushScopedMemoryArea(JNIEnv *env, jclass c, jobject ma, jint count)
{
    ensure_sampler(env);
    push_area(env, ma);
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThreadCNI_popScopedMemoryArea(JNIEnv *env, jclass c, jint count)
{
    pop_area(env, count);
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThreadCNI_pushPinningScope(JNIEnv *env, jclass c, jobject ps, jint count)
{
    ensure_sampler(env);
    push_area(env, ps);
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThreadCNI_popPinningScope(JNIEnv *env, jclass c, jint count)
{
    pop_area(env, count);
}

JNIEXPORT void JNICALL Java_com_obdeto_CNIStub_pushMemoryArea(JNIEnv *env, jclass c, jobject ma)
{
    ensure_sampler(env);
    push_area(env, ma);
}

JNIEXPORT void JNICALL Java_com_obdeto_CNIStub_popMemoryArea(JNIEnv *env, jclass c)
{
    pop_area(env, -1);
}

/* Caches RealtimeThread and the members the start/end hooks use. */
static void init_rtt(JNIEnv *env, jclass rtt)
{
    jclass ma = JNI(FindClass)(env, "javax/realtime/MemoryArea");
    if (!ma)
        return;
    mid_set_ee = JNI(GetMethodID)(env, rtt, "setExecEnv", "(I)V");
    mid_prestart = JNI(GetMethodID)(env, rtt, "preStartupInitialization", "()V");
    mid_periodic = JNI(GetMethodID)(env, rtt, "preparePeriodic", "()V");
    mid_shutdown = JNI(GetMethodID)(env, rtt, "shutdown", "()V");
    mid_set_prio = JNI(GetStaticMethodID)(env, rtt, "setNativeRealtimePriority", "(III)V");
    fid_rt_prio = JNI(GetFieldID)(env, rtt, "RTPriority", "I");
    fid_area = JNI(GetFieldID)(env, rtt, "memoryArea", "Ljavax/realtime/MemoryArea;");
    fid_start_stack = JNI(GetFieldID)(env, rtt, "startStack", "[Ljavax/realtime/MemoryArea;");
    mid_push = JNI(GetMethodID)(env, ma, "pushMemoryArea", "()V");
    mid_pop = JNI(GetMethodID)(env, ma, "popMemoryArea", "()V");
    if (JNI(ExceptionCheck)(env))
        return;
    jclass g = JNI(NewGlobalRef)(env, rtt);
    LOCK();
    if (!g_rtt) {
        g_rtt = g;
        g = NULL;
    }
    UNLOCK();
    if (g)
        JNI(DeleteGlobalRef)(env, g);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getCurrentMemoryArea0(JNIEnv *env, jclass c)
{
    jobject r = NULL;
    if (!g_rtt)
        init_rtt(env, c);
    ensure_sampler(env);
    thr *t = me;
    if (!t)
        return NULL;
    LOCK();
    if (t->st.n)
        r = JNI(NewLocalRef)(env, t->st.e[t->st.n - 1].area);
    UNLOCK();
    return r;
}

JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStackDepth0(JNIEnv *env, jclass c)
{
    thr *t = me;
    return t ? t->st.n : 0;
}

JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStackDepth1(JNIEnv *env, jobject self_, jlong ee)
{
    jint n = 0;
    LOCK();
    thr *t = thread_by_ee(ee);
    if (t)
        n = t->st.n;
    UNLOCK();
    return n;
}

static jobject outer_area(JNIEnv *env, thr *t, jint i)
{
    jobject r = NULL;
    if (t && i >= 0 && i < t->st.n)
        r = JNI(NewLocalRef)(env, t->st.e[i].area);
    return r;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getOuterMemoryArea0(JNIEnv *env, jclass c, jint i)
{
    LOCK();
    jobject r = outer_area(env, me, i);
    UNLOCK();
    return r;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_RealtimeThread_getOuterMemoryArea1(JNIEnv *env, jobject self_, jlong ee, jint i)
{
    LOCK();
    jobject r = outer_area(env, thread_by_ee(ee), i);
    UNLOCK();
    return r;
}

JNIEXPORT void JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaStack(JNIEnv *env, jclass c, jobjectArray arr)
{
    jsize len = JNI(GetArrayLength)(env, arr);
    jobject *refs = calloc(len ? len : 1, sizeof *refs);
    int n = 0;
    thr *t = me;
    LOCK();
    for (; t && n < len && n < t->st.n; n++)
        refs[n] = JNI(NewLocalRef)(env, t->st.e[n].area);
    UNLOCK();
    for (int i = 0; i < n; i++) {
        if (!JNI(ExceptionCheck)(env))
            JNI(SetObjectArrayElement)(env, arr, i, refs[i]);
        JNI(DeleteLocalRef)(env, refs[i]);
    }
    free(refs);
}

JNIEXPORT jint JNICALL Java_javax_realtime_RealtimeThread_getMemoryAreaLocation(JNIEnv *env, jclass c, jobject ma)
{
    thr *t = me;
    int i = -1;
    if (!t || !ma)
        return -1;
    LOCK();
    i = stack_find(env, &t->st, ma);
    UNLOCK();
    return i;
}

JNIEXPORT jboolean JNICALL Java_javax_realtime_RealtimeThread_memoryAreaOnStack(JNIEnv *env, jobject thread, jobject ma)
{
    int found = 0;
    if (!ma)
        return JNI_FALSE;
    LOCK();
    thr *t = thread_by_object(env, thread);
    if (t)
        found = stack_find(env, &t->st, ma) >= 0;
    UNLOCK();
    return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_WaitFreeReadQueue_getCommonMemoryArea(JNIEnv *env, jclass c, jobject writer, jobject reader)
{
    jobject r = NULL, heap = heap_instance(env);
    if (!heap)
        return NULL;
    LOCK();
    thr *w = thread_by_object(env, writer), *rd = thread_by_object(env, reader);
    /* An empty stack is the heap. */
    entry hw = { heap, 0, T_HEAP }, hr = hw;
    entry *we = w && w->st.n ? w->st.e : &hw, *re = rd && rd->st.n ? rd->st.e : &hr;
    int wn = w && w->st.n ? w->st.n : 1, rn = rd && rd->st.n ? rd->st.n : 1;
    for (int i = 0; i < wn && i < rn && JNI(IsSameObject)(env, we[i].area, re[i].area); i++)
        r = we[i].area;
    if (r)
        r = JNI(NewLocalRef)(env, r);
    UNLOCK();
    return r;
}

/* ---------------------------------------------------------------- thread start and end */

jobject rtvm_thread_of_ee(JNIEnv *env, jlong ee)
{
    jobject r = NULL;
    LOCK();
    thr *t = thread_by_ee(ee);
    if (t && t->thread)
        r = JNI(NewLocalRef)(env, t->thread);
    UNLOCK();
    return r;
}

/* In the new thread, before run(): its ee, realtime priority, memory-area stack, initial area and
 * periodic set-up. */
void rtvm_thread_start(JNIEnv *env, jthread thread)
{
    if (!g_rtt || !JNI(IsInstanceOf)(env, thread, g_rtt))
        return;
    ensure_sampler(env);
    thr *t = self(env);

    LOCK();
    t->ee = ++next_ee;
    clock_gettime(CLOCK_MONOTONIC, &t->since);
    UNLOCK();
    JNI(CallVoidMethod)(env, thread, mid_set_ee, t->ee);
    describe(env);

    /* The realtime priority start() computed reaches the thread as a later change would. */
    jint rt_prio = JNI(GetIntField)(env, thread, fid_rt_prio);
    if (rt_prio > 0) {
        JNI(CallStaticVoidMethod)(env, g_rtt, mid_set_prio, t->ee, rt_prio, rt_prio);
        describe(env);
    }

    /* The stack: the creator's entries up to the thread's own area when that is scoped. */
    jobject cur = area_of(env, thread);
    if (!cur) {
        describe(env);
        return;
    }
    jint cur_id = area_id(env, cur);
    LOCK();
    area *a = area_at(cur_id);
    int scoped = a && a->type == T_SCOPED;
    UNLOCK();
    jobjectArray snap = scoped ? JNI(GetObjectField)(env, thread, fid_start_stack) : NULL;
    if (snap) {
        jsize n = JNI(GetArrayLength)(env, snap);
        for (jsize i = 0; i < n; i++) {
            jobject e = JNI(GetObjectArrayElement)(env, snap, i);
            if (!e)
                break;
            push_area(env, e);
            int last = JNI(IsSameObject)(env, e, cur);
            JNI(DeleteLocalRef)(env, e);
            if (last)
                break;
        }
        JNI(SetObjectField)(env, thread, fid_start_stack, NULL);
    } else {
        push_area(env, cur);
    }

    JNI(CallVoidMethod)(env, thread, mid_prestart);
    describe(env);

    jobject initial = JNI(GetObjectField)(env, thread, fid_area);
    if (initial && !JNI(IsSameObject)(env, initial, cur)) {
        JNI(CallVoidMethod)(env, initial, mid_push);
        if (JNI(ExceptionCheck)(env))
            describe(env);
        else
            t->initial = JNI(NewGlobalRef)(env, initial);
    }

    JNI(CallVoidMethod)(env, thread, mid_periodic);
    describe(env);
}

/* In the dying thread: pop what the start hook pushed, shutdown(), then forget the thread. */
void rtvm_thread_end(JNIEnv *env, jthread thread)
{
    thr *t = me;
    if (!t)
        return;
    jthrowable pending = JNI(ExceptionOccurred)(env);
    if (pending)
        JNI(ExceptionClear)(env);
    if (t->ee && g_rtt) {
        if (t->initial) {
            JNI(CallVoidMethod)(env, t->initial, mid_pop);
            describe(env);
            JNI(DeleteGlobalRef)(env, t->initial);
            t->initial = NULL;
        }
        JNI(CallVoidMethod)(env, thread, mid_shutdown);
        describe(env);
    }
    LOCK();
    for (thr **p = &threads; *p; p = &(*p)->next)
        if (*p == t) {
            *p = t->next;
            break;
        }
    if (t->ctx) {
        nonheap--;
        mirror_contexts(env);
    }
    stack_clear(env, &t->st);
    while (t->saved) {
        saved *s = t->saved;
        t->saved = s->next;
        stack_clear(env, &s->st);
        free(s);
    }
    if (t->thread)
        JNI(DeleteWeakGlobalRef)(env, t->thread);
    UNLOCK();
    free(t);
    me = NULL;
    if (pending)
        JNI(Throw)(env, pending);
}

/* ---------------------------------------------------------------- MemoryArea */

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_registerMemoryArea0(JNIEnv *env, jobject ma, jlong address, jlong size, jint type)
{
    ensure_sampler(env);
    register_area(env, ma, type, size);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_getMemoryAreaForObject(JNIEnv *env, jclass c, jobject obj)
{
    ensure_sampler(env);
    return area_of(env, obj);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_MemoryArea_newArray0(JNIEnv *env, jobject ma, jclass type, jint number)
{
    static jclass array_cls;
    static jmethodID new_instance;
    thr *t = self(env);
    jint id = area_id(env, ma);
    LOCK();
    area *a = area_at(id);
    jint atype = a ? a->type : 0;
    int ok = accessible(env, t, ma, atype);
    UNLOCK();
    if (!ok) {
        throw_inaccessible(env, t);
        return NULL;
    }
    if (!__atomic_load_n(&new_instance, __ATOMIC_ACQUIRE)) {
        jclass c = JNI(FindClass)(env, "java/lang/reflect/Array");
        jmethodID m = c ? JNI(GetStaticMethodID)(env, c, "newInstance", "(Ljava/lang/Class;I)Ljava/lang/Object;") : NULL;
        if (!m)
            return NULL;
        array_cls = JNI(NewGlobalRef)(env, c);
        __atomic_store_n(&new_instance, m, __ATOMIC_RELEASE);
    }
    jobject arr = JNI(CallStaticObjectMethod)(env, array_cls, new_instance, type, number);
    if (!arr || atype == T_HEAP || atype == 0)
        return arr;
    jlong size = 0;
    TI(GetObjectSize)(rtvm_jvmti, arr, &size);
    charge(env, t, id, arr, size);
    return JNI(ExceptionCheck)(env) ? NULL : arr;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getMemoryConsumed0(JNIEnv *env, jobject ma)
{
    jint id = area_id(env, ma);
    jlong r = 0;
    LOCK();
    area *a = area_at(id);
    if (a)
        r = a->consumed;
    UNLOCK();
    return r;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_getMemoryRemaining0(JNIEnv *env, jobject ma)
{
    jint id = area_id(env, ma);
    jlong r = JNI(GetLongField)(env, ma, fid_size);
    LOCK();
    area *a = area_at(id);
    if (a)
        r = a->size - a->consumed;
    UNLOCK();
    return r;
}

/* The JVM runs the finalizers itself; there is never more to do. */
JNIEXPORT jboolean JNICALL Java_javax_realtime_MemoryArea_runAllFinalizers(JNIEnv *env, jobject ma)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_freeMemory(JNIEnv *env, jobject ma)
{
    jint id = area_id(env, ma);
    LOCK();
    area *a = area_at(id);
    if (a) {
        areas[id] = NULL;
        reset_area(env, a);
        JNI(DeleteWeakGlobalRef)(env, a->obj);
        free(a);
    }
    UNLOCK();
}

/*
 * Scope: must be on the caller's stack; the stack is cut to the prefix ending there. Any other
 * area: the stack becomes [area]. The old stack is put aside under the returned token.
 */
JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryArea_executeInAreaBegin(JNIEnv *env, jclass c, jobject ma)
{
    ensure_sampler(env);
    thr *t = self(env);
    jint id = area_id(env, ma);
    LOCK();
    area *a = area_at(id);
    jint type = a ? a->type : 0;
    int at = type == T_SCOPED ? stack_find(env, &t->st, ma) : -1;
    if (type == T_SCOPED && at < 0) {
        UNLOCK();
        throw_inaccessible(env, t);
        return 0;
    }
    saved *s = calloc(1, sizeof *s);
    s->token = ++next_token;
    s->st = t->st;
    s->next = t->saved;
    t->saved = s;
    memset(&t->st, 0, sizeof t->st);
    if (type == T_SCOPED)
        for (int i = 0; i <= at; i++)
            stack_push(env, &t->st, s->st.e[i].area, s->st.e[i].id, s->st.e[i].type);
    else
        stack_push(env, &t->st, ma, id, type);
    jlong token = s->token;
    set_ctx(env, t);
    UNLOCK();
    return token;
}

JNIEXPORT void JNICALL Java_javax_realtime_MemoryArea_executeInAreaEnd(JNIEnv *env, jclass c, jlong token)
{
    thr *t = self(env);
    LOCK();
    saved *s = t->saved;
    while (s && s->token != token)
        s = s->next;
    if (s) {
        /* Drop the stacks put aside after this one, then restore it. */
        while (t->saved != s) {
            saved *x = t->saved;
            t->saved = x->next;
            stack_clear(env, &x->st);
            free(x);
        }
        t->saved = s->next;
        stack_clear(env, &t->st);
        t->st = s->st;
        free(s);
        set_ctx(env, t);
    }
    UNLOCK();
}

/* ---------------------------------------------------------------- heap, immortal, scopes */

JNIEXPORT jobject JNICALL Java_javax_realtime_HeapMemory_initHeap(JNIEnv *env, jclass c)
{
    ensure_sampler(env);
    jobject imm = immortal_instance(env);
    if (!imm || JNI(ExceptionCheck)(env))
        return NULL;
    jmethodID init = JNI(GetMethodID)(env, c, "<init>", "()V");
    jobject heap = init ? JNI(NewObject)(env, c, init) : NULL;
    if (!heap)
        return NULL;
    init_area_fields(env, heap);
    register_area(env, heap, T_HEAP, JNI(GetLongField)(env, heap, fid_size));
    jlong tag = 0;
    LOCK();
    area *a = area_at(g_immortal_id);
    if (a)
        tag = tag_of(a);
    UNLOCK();
    TI(SetTag)(rtvm_jvmti, heap, tag);
    g_heap = JNI(NewGlobalRef)(env, heap);
    return heap;
}

JNIEXPORT jobject JNICALL Java_javax_realtime_ImmortalMemory_initImmortal(JNIEnv *env, jclass c, jlong size)
{
    ensure_sampler(env);
    jmethodID init = JNI(GetMethodID)(env, c, "<init>", "()V");
    jobject imm = init ? JNI(NewObject)(env, c, init) : NULL;
    if (!imm)
        return NULL;
    init_area_fields(env, imm);
    jint id = register_area(env, imm, T_IMMORTAL, size);
    jlong tag = 0;
    LOCK();
    area *a = area_at(id);
    if (a)
        tag = tag_of(a);
    g_immortal_id = id;
    UNLOCK();
    TI(SetTag)(rtvm_jvmti, imm, tag);
    g_immortal = JNI(NewGlobalRef)(env, imm);
    return imm;
}

JNIEXPORT void JNICALL Java_javax_realtime_ScopedMemory_initScoped(JNIEnv *env, jobject sm, jlong size)
{
    ensure_sampler(env);
    register_area(env, sm, T_SCOPED, size);
}

static void reclaim(JNIEnv *env, jobject ma)
{
    jint id = area_id(env, ma);
    LOCK();
    area *a = area_at(id);
    if (a)
        reset_area(env, a);
    UNLOCK();
}

static jobject get_portal(JNIEnv *env, jobject ma)
{
    jint id = area_id(env, ma);
    jobject r = NULL;
    LOCK();
    area *a = area_at(id);
    if (a && a->portal)
        r = JNI(NewLocalRef)(env, a->portal);
    UNLOCK();
    return r;
}

static void set_portal(JNIEnv *env, jobject ma, jobject obj)
{
    jint id = area_id(env, ma);
    LOCK();
    area *a = area_at(id);
    if (a) {
        if (a->portal)
            JNI(DeleteGlobalRef)(env, a->portal);
        a->portal = obj ? JNI(NewGlobalRef)(env, obj) : NULL;
    }
    UNLOCK();
}

JNIEXPORT void JNICALL Java_javax_realtime_ScopedMemory_reclaimMemoryAllocated(JNIEnv *env, jobject sm)
{
    reclaim(env, sm);
}

JNIEXPORT jobject JNICALL Java_javax_realtime_ScopedMemory_getPortal0(JNIEnv *env, jobject sm)
{
    return get_portal(env, sm);
}

JNIEXPORT void JNICALL Java_javax_realtime_ScopedMemory_setPortal0(JNIEnv *env, jobject sm, jobject obj)
{
    set_portal(env, sm, obj);
}

JNIEXPORT void JNICALL Java_com_obdeto_PinningScope_initPinning(JNIEnv *env, jobject ps, jlong size)
{
    ensure_sampler(env);
    register_area(env, ps, T_SCOPED, size);
}

JNIEXPORT void JNICALL Java_com_obdeto_StorageArea_initStorage(JNIEnv *env, jobject sa, jlong size)
{
    ensure_sampler(env);
    register_area(env, sa, T_STORAGE, size);
}

JNIEXPORT jobject JNICALL Java_com_obdeto_StorageArea_getPortal0(JNIEnv *env, jobject sa)
{
    return get_portal(env, sa);
}

JNIEXPORT void JNICALL Java_com_obdeto_StorageArea_setPortal0(JNIEnv *env, jobject sa, jobject obj)
{
    set_portal(env, sa, obj);
}

JNIEXPORT jboolean JNICALL Java_com_obdeto_StorageArea_runAllFinalizersForStorage(JNIEnv *env, jobject sa)
{
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_obdeto_StorageArea_reclaimMemoryAllocatedForStorage(JNIEnv *env, jobject sa)
{
    reclaim(env, sa);
}

/* ---------------------------------------------------------------- the sampler */

JNIEXPORT void JNICALL Java_rtvm_AllocationSampler_charge(JNIEnv *env, jclass c, jobject obj, jlong size)
{
    thr *t = me;
    if (t && t->ctx && !in_jvm_upcall())
        charge(env, t, t->ctx, obj, size);
}

/* ---------------------------------------------------------------- SizeEstimator */

static jlong size_of_object(JNIEnv *env, jobject o)
{
    jlong s = 0;
    if (o)
        TI(GetObjectSize)(rtvm_jvmti, o, &s);
    return s;
}

static int width_of(char sig)
{
    switch (sig) {
    case 'Z': case 'B': return 1;
    case 'C': case 'S': return 2;
    case 'I': case 'F': return 4;
    case 'J': case 'D': return 8;
    case 'V': return 0;
    default: return -1;             /* a reference */
    }
}

/* Shallow size of an instance, measured on one; 0 when the class cannot have one (abstract,
 * interface). Primitive classes give their width, array classes the array header. */
JNIEXPORT jint JNICALL Java_javax_realtime_SizeEstimator_sizeOf(JNIEnv *env, jobject se, jclass cls)
{
    jint status = 0;
    char *sig = NULL;
    jclass object_cls = JNI(FindClass)(env, "java/lang/Object");
    jobjectArray empty = JNI(NewObjectArray)(env, 0, object_cls, NULL);
    jlong header = size_of_object(env, empty);

    TI(GetClassStatus)(rtvm_jvmti, cls, &status);
    if (status & JVMTI_CLASS_STATUS_PRIMITIVE) {
        TI(GetClassSignature)(rtvm_jvmti, cls, &sig, NULL);
        jint w = sig ? width_of(sig[0]) : 0;
        TI(Deallocate)(rtvm_jvmti, (unsigned char *)sig);
        return w;
    }
    if (status & JVMTI_CLASS_STATUS_ARRAY)
        return (jint)header;

    jobject o = JNI(AllocObject)(env, cls);
    if (!o)
        JNI(ExceptionClear)(env);
    return (jint)size_of_object(env, o);
}

/* ---------------------------------------------------------------- MemoryParameters */

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryParameters_getImmortalUsed0(JNIEnv *env, jclass c, jlong ee)
{
    jlong r = 0;
    LOCK();
    thr *t = thread_by_ee(ee);
    if (t)
        r = t->immortal_used;
    UNLOCK();
    return r;
}

JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryParameters_getMemoryUsed0(JNIEnv *env, jclass c, jlong ee)
{
    jlong r = 0;
    LOCK();
    thr *t = thread_by_ee(ee);
    if (t)
        r = t->area_used;
    UNLOCK();
    return r;
}

/* Bytes the thread has allocated, as com.sun.management.ThreadMXBean counts them, less those charged
 * to other areas. */
JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryParameters_getHeapUsed0(JNIEnv *env, jclass c, jlong ee)
{
    static jobject bean;
    static jmethodID allocated, get_id;
    jobject thread = rtvm_thread_of_ee(env, ee);
    if (!thread)
        return 0;
    if (!__atomic_load_n(&bean, __ATOMIC_ACQUIRE)) {
        jclass mf = JNI(FindClass)(env, "java/lang/management/ManagementFactory");
        jclass tb = JNI(FindClass)(env, "com/sun/management/ThreadMXBean");
        jclass th = JNI(FindClass)(env, "java/lang/Thread");
        if (!mf || !tb || !th)
            return 0;
        jmethodID m = JNI(GetStaticMethodID)(env, mf, "getThreadMXBean", "()Ljava/lang/management/ThreadMXBean;");
        allocated = JNI(GetMethodID)(env, tb, "getThreadAllocatedBytes", "(J)J");
        get_id = JNI(GetMethodID)(env, th, "getId", "()J");
        jobject b = m ? JNI(CallStaticObjectMethod)(env, mf, m) : NULL;
        if (!b || JNI(ExceptionCheck)(env))
            return 0;
        __atomic_store_n(&bean, JNI(NewGlobalRef)(env, b), __ATOMIC_RELEASE);
    }
    jlong id = JNI(CallLongMethod)(env, thread, get_id);
    if (JNI(ExceptionCheck)(env))
        return 0;
    jlong r = JNI(CallLongMethod)(env, bean, allocated, id);
    LOCK();
    thr *t = thread_by_ee(ee);
    if (t)
        r -= t->immortal_used + t->area_used;
    UNLOCK();
    return r < 0 || JNI(ExceptionCheck)(env) ? 0 : r;
}

/* Milliseconds since the thread's ee was set, plus 1 (callers divide by it). */
JNIEXPORT jlong JNICALL Java_javax_realtime_MemoryParameters_getStartTime0(JNIEnv *env, jclass c, jlong ee)
{
    struct timespec now;
    jlong r = 1;
    clock_gettime(CLOCK_MONOTONIC, &now);
    LOCK();
    thr *t = thread_by_ee(ee);
    if (t)
        r += (now.tv_sec - t->since.tv_sec) * 1000LL + (now.tv_nsec - t->since.tv_nsec) / 1000000;
    UNLOCK();
    return r;
}

/* ---------------------------------------------------------------- SemHolder */

JNIEXPORT jlong JNICALL Java_com_obdeto_SemHolder_newSem0(JNIEnv *env, jobject h, jint count)
{
    sem_t *s = malloc(sizeof *s);
    sem_init(s, 0, (unsigned)count);
    return (jlong)(intptr_t)s;
}

JNIEXPORT jboolean JNICALL Java_com_obdeto_SemHolder_tryDown0(JNIEnv *env, jobject h, jlong x)
{
    sem_t *s = (sem_t *)(intptr_t)x;
    int r;
    while ((r = sem_trywait(s)) != 0 && errno == EINTR)
        ;
    return r == 0 ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_com_obdeto_SemHolder_down0(JNIEnv *env, jobject h, jlong x)
{
    sem_t *s = (sem_t *)(intptr_t)x;
    while (sem_wait(s) != 0 && errno == EINTR)
        ;
}

JNIEXPORT void JNICALL Java_com_obdeto_SemHolder_up0(JNIEnv *env, jobject h, jlong x)
{
    sem_post((sem_t *)(intptr_t)x);
}

JNIEXPORT jint JNICALL Java_com_obdeto_SemHolder_getCount0(JNIEnv *env, jobject h, jlong x)
{
    int v = 0;
    sem_getvalue((sem_t *)(intptr_t)x, &v);
    return v;
}

JNIEXPORT void JNICALL Java_com_obdeto_SemHolder_destroy0(JNIEnv *env, jobject h, jlong x)
{
    sem_t *s = (sem_t *)(intptr_t)x;
    if (!s)
        return;
    sem_destroy(s);
    free(s);
}
