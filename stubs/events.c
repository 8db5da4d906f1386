/*
 * Plain stand-in for the realtime JVM's native runtime: event dispatchers, timers, deadline-miss
 * counters, happenings and POSIX signals, asynchronous interruption, monitor-control bookkeeping
 * and the small scheduling and VM natives. Every value comes from state kept here or read from
 * the OS, the JVM or the Java objects.
 */
#define _GNU_SOURCE
#include <errno.h>
#include <fcntl.h>
#include <pthread.h>
#include <sched.h>
#include <signal.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#include "rtvm.h"

#define ACTION_TERMINATE 5
#define NUM_HAPPENINGS 65   /* happenings 0..64 */

/* ---- shared helpers ---- */

static int64_t now_ns(clockid_t clk) {
    struct timespec ts;
    clock_gettime(clk, &ts);
    return (int64_t) ts.tv_sec * 1000000000LL + ts.tv_nsec;
}

/* seconds plus nanoseconds, saturated far beyond any real wait */
static int64_t to_ns(jlong s, jlong ns) {
    if (s > 9000000000LL) return INT64_MAX / 4;
    if (s < -9000000000LL) return INT64_MIN / 4;
    return (int64_t) s * 1000000000LL + ns;
}

/* a class cached as a global ref; FindClass runs in the calling native's loader context */
static jclass cached_class(JNIEnv *env, jclass *slot, const char *name) {
    jclass c = __atomic_load_n(slot, __ATOMIC_ACQUIRE);
    if (c != NULL) return c;
    jclass local = (*env)->FindClass(env, name);
    if (local == NULL) return NULL;
    jclass g = (jclass) (*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    jclass expected = NULL;
    if (!__atomic_compare_exchange_n(slot, &expected, g, 0, __ATOMIC_ACQ_REL, __ATOMIC_ACQUIRE)) {
        (*env)->DeleteGlobalRef(env, g);
        return expected;
    }
    return g;
}

static jclass cls_timer, cls_rtt, cls_aie, cls_thread, cls_pi, cls_pce;

static jfieldID fid_rtt_depth;

static int rtt_ids(JNIEnv *env) {
    jclass c = cached_class(env, &cls_rtt, "javax/realtime/RealtimeThread");
    if (c == NULL) return 0;
    if (fid_rtt_depth == NULL) fid_rtt_depth = (*env)->GetFieldID(env, c, "doInterruptibleDepth", "I");
    return fid_rtt_depth != NULL;
}

/* attaches the calling native thread to the JVM as a daemon */
static JNIEnv *attach_daemon(const char *name) {
    JNIEnv *env = NULL;
    JavaVMAttachArgs args = { JNI_VERSION_1_8, (char *) name, NULL };
    if ((*rtvm_vm)->AttachCurrentThreadAsDaemon(rtvm_vm, (void **) &env, &args) != JNI_OK)
        return NULL;
    return env;
}

/* ---- event dispatchers: one FIFO action queue per nonzero id ---- */

/* an expiry of a timer made with this dispatcher, for its thread to deliver */
typedef struct tick {
    int slot;
    uint64_t gen;
    jobject timer;      /* global ref */
    struct tick *next;
} tick_t;

typedef struct {
    pthread_cond_t cv;
    int *q;
    int cap, head, count;
    tick_t *ticks;      /* FIFO, delivered before the next action */
} edq_t;

static void tm_deliver(JNIEnv *env, int slot, uint64_t gen, jobject timer);

static pthread_mutex_t ed_mu = PTHREAD_MUTEX_INITIALIZER;
static edq_t **ed_tab;      /* indexed by id; NULL once ended */
static int ed_cap;
static int ed_next = 1;
static jfieldID fid_ed_id, fid_ed_final;

static int ed_ids(JNIEnv *env, jclass c) {
    if (fid_ed_id == NULL) fid_ed_id = (*env)->GetFieldID(env, c, "eventDispatcherID", "I");
    if (fid_ed_final == NULL) fid_ed_final = (*env)->GetFieldID(env, c, "isFinalizable", "Z");
    return fid_ed_id != NULL && fid_ed_final != NULL;
}

/* queues an action; never blocks beyond the table mutex; unknown or ended ids are ignored */
static void ed_post(int id, int action) {
    pthread_mutex_lock(&ed_mu);
    if (id > 0 && id < ed_cap && ed_tab[id] != NULL) {
        edq_t *d = ed_tab[id];
        if (d->count == d->cap) {
            int ncap = d->cap * 2;
            int *nq = malloc(sizeof(int) * ncap);
            if (nq == NULL) {
                pthread_mutex_unlock(&ed_mu);
                return;
            }
            for (int i = 0; i < d->count; i++)
                nq[i] = d->q[(d->head + i) % d->cap];
            free(d->q);
            d->q = nq;
            d->head = 0;
            d->cap = ncap;
        }
        d->q[(d->head + d->count) % d->cap] = action;
        d->count++;
        pthread_cond_signal(&d->cv);
    }
    pthread_mutex_unlock(&ed_mu);
}

JNIEXPORT void JNICALL
Java_javax_realtime_EventDispatcherLogic_initEventDispatcherClass(JNIEnv *env, jclass cls) {
    ed_ids(env, cls);
}

JNIEXPORT jint JNICALL
Java_javax_realtime_EventDispatcherLogic_initEventDispatcher(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    edq_t *d = calloc(1, sizeof(edq_t));
    if (d == NULL) return 0;
    d->cap = 16;
    d->q = malloc(sizeof(int) * d->cap);
    if (d->q == NULL) {
        free(d);
        return 0;
    }
    pthread_cond_init(&d->cv, NULL);
    pthread_mutex_lock(&ed_mu);
    int id = ed_next;
    if (id >= ed_cap) {
        int ncap = ed_cap ? ed_cap * 2 : 64;
        edq_t **nt = realloc(ed_tab, sizeof(edq_t *) * ncap);
        if (nt == NULL) {
            pthread_mutex_unlock(&ed_mu);
            pthread_cond_destroy(&d->cv);
            free(d->q);
            free(d);
            return 0;
        }
        memset(nt + ed_cap, 0, sizeof(edq_t *) * (ncap - ed_cap));
        ed_tab = nt;
        ed_cap = ncap;
    }
    ed_tab[id] = d;
    ed_next++;
    pthread_mutex_unlock(&ed_mu);
    return id;
}

JNIEXPORT jint JNICALL
Java_javax_realtime_EventDispatcherLogic_waitForSignal(JNIEnv *env, jobject self) {
    jclass c = (*env)->GetObjectClass(env, self);
    if (!ed_ids(env, c)) return 0;
    int id = (*env)->GetIntField(env, self, fid_ed_id);
    int action = ACTION_TERMINATE;
    pthread_mutex_lock(&ed_mu);
    edq_t *d = (id > 0 && id < ed_cap) ? ed_tab[id] : NULL;
    if (d != NULL) {
        for (;;) {
            while (d->count == 0 && d->ticks == NULL)
                pthread_cond_wait(&d->cv, &ed_mu);
            if (d->ticks == NULL) break;
            /* a timer expiry runs its tick() on this thread, in this dispatcher's context */
            tick_t *k = d->ticks;
            d->ticks = k->next;
            pthread_mutex_unlock(&ed_mu);
            jobject timer = (*env)->NewLocalRef(env, k->timer);
            (*env)->DeleteGlobalRef(env, k->timer);
            tm_deliver(env, k->slot, k->gen, timer);
            free(k);
            pthread_mutex_lock(&ed_mu);
        }
        action = d->q[d->head];
        d->head = (d->head + 1) % d->cap;
        d->count--;
        if (action == ACTION_TERMINATE) {
            /* the dispatcher ends here; later fires to this id are ignored */
            ed_tab[id] = NULL;
            pthread_cond_destroy(&d->cv);
            free(d->q);
            free(d);
        }
    }
    pthread_mutex_unlock(&ed_mu);
    /* an ended or unknown queue has nothing more to give: the loop is told to finish */
    if (action == ACTION_TERMINATE)
        (*env)->SetBooleanField(env, self, fid_ed_final, JNI_TRUE);
    return 37;
}

JNIEXPORT void JNICALL
Java_javax_realtime_EventDispatcherLogic_fireEventDispatcher0(JNIEnv *env, jobject self,
                                                             jint id, jint action) {
    (void) env; (void) self;
    ed_post(id, action);
}

/* hands an expiry to the timer's dispatcher; false once that dispatcher has ended */
static int ed_post_tick(JNIEnv *env, int id, int slot, uint64_t gen, jobject timer) {
    tick_t *k = malloc(sizeof(tick_t));
    if (k == NULL) return 0;
    k->slot = slot;
    k->gen = gen;
    k->timer = (*env)->NewGlobalRef(env, timer);
    k->next = NULL;
    pthread_mutex_lock(&ed_mu);
    edq_t *d = (id > 0 && id < ed_cap) ? ed_tab[id] : NULL;
    if (d != NULL) {
        tick_t **p = &d->ticks;
        while (*p != NULL) p = &(*p)->next;
        *p = k;
        pthread_cond_signal(&d->cv);
    }
    pthread_mutex_unlock(&ed_mu);
    if (d == NULL) {
        (*env)->DeleteGlobalRef(env, k->timer);
        free(k);
    }
    return d != NULL;
}

/* ---- timers: one stand-in timer thread finds every expiry and hands it to the timer's
   dispatcher, or delivers it itself once that dispatcher has ended ---- */

typedef struct {
    int used;
    int disp;           /* the dispatcher id the timer was made with */
    jweak ref;          /* weak global ref to the Timer, so its finalize can run */
    uint64_t gen;       /* bumped by every arming, flush and free */
    int armed;
    int64_t next;       /* CLOCK_MONOTONIC ns of the next expiry */
    int64_t period;     /* 0 = one-shot */
    uint64_t pending;   /* expiries generated, not yet delivered */
} tmr_t;

static pthread_mutex_t tm_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t tm_cv;
static tmr_t **tm_tab;      /* handle h is slot h-1 */
static int tm_cap;
static jfieldID fid_timer_lock;
static jmethodID mid_tick;

static int timer_ids(JNIEnv *env) {
    jclass c = cached_class(env, &cls_timer, "javax/realtime/Timer");
    if (c == NULL) return 0;
    if (fid_timer_lock == NULL) fid_timer_lock = (*env)->GetFieldID(env, c, "lock", "Ljava/lang/Object;");
    if (mid_tick == NULL) mid_tick = (*env)->GetMethodID(env, c, "tick", "()V");
    return fid_timer_lock != NULL && mid_tick != NULL;
}

static tmr_t *tm_get(jint h) {
    if (h < 1 || h > tm_cap || tm_tab[h - 1] == NULL || !tm_tab[h - 1]->used) return NULL;
    return tm_tab[h - 1];
}

/* calls tick() holding Timer.lock, if the arming that produced the expiry is still in force */
static void tm_deliver(JNIEnv *env, int slot, uint64_t gen, jobject timer) {
    jobject lk = (*env)->GetObjectField(env, timer, fid_timer_lock);
    if (lk != NULL) (*env)->MonitorEnter(env, lk);
    pthread_mutex_lock(&tm_mu);
    int valid = tm_tab[slot]->used && tm_tab[slot]->gen == gen;
    pthread_mutex_unlock(&tm_mu);
    if (valid) {
        (*env)->CallVoidMethod(env, timer, mid_tick);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    }
    if (lk != NULL) {
        (*env)->MonitorExit(env, lk);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
        (*env)->DeleteLocalRef(env, lk);
    }
    (*env)->DeleteLocalRef(env, timer);
}

static void *timer_main(void *arg) {
    (void) arg;
    JNIEnv *env = attach_daemon("RTVM timer");
    if (env == NULL) return NULL;
    int rr = 0;
    pthread_mutex_lock(&tm_mu);
    for (;;) {
        int64_t now = now_ns(CLOCK_MONOTONIC), earliest = INT64_MAX;
        for (int i = 0; i < tm_cap; i++) {
            tmr_t *t = tm_tab[i];
            if (t == NULL || !t->used) continue;
            if (t->armed && t->next <= now) {
                if (t->period > 0) {
                    /* drift-free: expiries stay on first + k * period */
                    int64_t n = (now - t->next) / t->period + 1;
                    t->pending += n;
                    t->next += n * t->period;
                } else {
                    t->pending++;
                    t->armed = 0;
                }
            }
            if (t->armed && t->next < earliest) earliest = t->next;
        }
        int pick = -1;
        for (int k = 0; k < tm_cap; k++) {
            int i = (rr + k) % tm_cap;
            if (tm_tab[i] != NULL && tm_tab[i]->used && tm_tab[i]->pending > 0) {
                pick = i;
                break;
            }
        }
        if (pick >= 0) {
            tmr_t *t = tm_tab[pick];
            t->pending--;
            uint64_t gen = t->gen;
            /* the local ref is taken under the mutex, so freeTimer cannot drop the weak ref first;
               it is NULL once the Timer has been collected */
            jobject timer = (*env)->NewLocalRef(env, t->ref);
            int disp = t->disp;
            rr = pick + 1;
            pthread_mutex_unlock(&tm_mu);
            if (timer != NULL) {
                if (ed_post_tick(env, disp, pick, gen, timer))
                    (*env)->DeleteLocalRef(env, timer);
                else
                    tm_deliver(env, pick, gen, timer);
            }
            pthread_mutex_lock(&tm_mu);
            continue;
        }
        if (earliest == INT64_MAX) {
            pthread_cond_wait(&tm_cv, &tm_mu);
        } else {
            struct timespec ts = { (time_t) (earliest / 1000000000LL), (long) (earliest % 1000000000LL) };
            pthread_cond_timedwait(&tm_cv, &tm_mu, &ts);
        }
    }
    return NULL;
}

/* ---- happenings and POSIX signals ---- */

typedef struct binding {
    int key;
    int dispatcher;
    struct binding *next;
} binding_t;

static pthread_mutex_t hp_mu = PTHREAD_MUTEX_INITIALIZER;
static binding_t *hp_tab[NUM_HAPPENINGS];
static int hp_next_key = 1;
static int sig_pipe[2] = { -1, -1 };
static int sig_happening[NSIG];         /* OS signal -> happening that installed its handler */
static struct sigaction sig_saved[NSIG];

/* the OS signal named like POSIXSignalHandler's (SVR4) number n, 0 if this OS has none */
static int happening_signal(int n) {
    switch (n) {
    case 1: return SIGHUP;
    case 2: return SIGINT;
    case 3: return SIGQUIT;
    case 4: return SIGILL;
    case 5: return SIGTRAP;
    case 6: return SIGABRT;
#ifdef SIGEMT
    case 7: return SIGEMT;
#endif
    case 8: return SIGFPE;
    case 9: return SIGKILL;
    case 10: return SIGBUS;
    case 11: return SIGSEGV;
    case 12: return SIGSYS;
    case 13: return SIGPIPE;
    case 14: return SIGALRM;
    case 15: return SIGTERM;
    case 16: return SIGUSR1;
    case 17: return SIGUSR2;
    case 18: return SIGCHLD;
#ifdef SIGPWR
    case 19: return SIGPWR;
#endif
    case 20: return SIGWINCH;
    case 21: return SIGURG;
    case 22: return SIGIO;
    case 23: return SIGSTOP;
    case 24: return SIGTSTP;
    case 25: return SIGCONT;
    case 26: return SIGTTIN;
    case 27: return SIGTTOU;
    case 28: return SIGVTALRM;
    case 29: return SIGPROF;
    case 30: return SIGXCPU;
    case 31: return SIGXFSZ;
#ifdef SIGLOST
    case 37: return SIGLOST;
#endif
    }
    return 0;   /* 32-36 (WAITING, LWP, FREEZE, THAW, CANCEL) and 38-64 have no signal here */
}

/* signals the JVM itself uses (or that cannot be caught); they are left alone */
static int jvm_signal(int s) {
    return s == SIGSEGV || s == SIGBUS || s == SIGFPE || s == SIGILL || s == SIGQUIT
        || s == SIGUSR2 || s == SIGHUP || s == SIGINT || s == SIGTERM || s == SIGPIPE
        || s == SIGTRAP || s == SIGABRT || s == SIGXFSZ || s == SIGKILL || s == SIGSTOP;
}

/* async-signal-safe: only hands the signal number to the signal thread */
static void on_signal(int s) {
    int saved = errno;
    unsigned char c = (unsigned char) s;
    ssize_t r = write(sig_pipe[1], &c, 1);
    (void) r;
    errno = saved;
}

/* called with hp_mu held when the first binding for n appears */
static void signal_install(int n) {
    int s = happening_signal(n);
    if (s <= 0 || s >= NSIG || jvm_signal(s) || sig_happening[s] != 0 || sig_pipe[1] < 0) return;
    struct sigaction cur;
    if (sigaction(s, NULL, &cur) != 0) return;
    /* a disposition set by someone else (the JVM, a launcher) is left alone too */
    if ((cur.sa_flags & SA_SIGINFO) || cur.sa_handler != SIG_DFL) return;
    struct sigaction sa;
    memset(&sa, 0, sizeof sa);
    sa.sa_handler = on_signal;
    sigemptyset(&sa.sa_mask);
    sa.sa_flags = SA_RESTART;
    if (sigaction(s, &sa, &sig_saved[s]) == 0) sig_happening[s] = n;
}

/* called with hp_mu held when the last binding for n goes */
static void signal_restore(int n) {
    int s = happening_signal(n);
    if (s <= 0 || s >= NSIG || sig_happening[s] != n) return;
    sigaction(s, &sig_saved[s], NULL);
    sig_happening[s] = 0;
}

static void fire_happening(int n) {
    if (n < 0 || n >= NUM_HAPPENINGS) return;
    pthread_mutex_lock(&hp_mu);
    for (binding_t *b = hp_tab[n]; b != NULL; b = b->next)
        ed_post(b->dispatcher, 0);
    pthread_mutex_unlock(&hp_mu);
}

static void *signal_main(void *arg) {
    (void) arg;
    if (attach_daemon("RTVM signals") == NULL) return NULL;
    unsigned char buf[64];
    for (;;) {
        ssize_t n = read(sig_pipe[0], buf, sizeof buf);
        if (n < 0 && errno == EINTR) continue;
        if (n <= 0) break;
        for (ssize_t i = 0; i < n; i++) {
            int happening;
            pthread_mutex_lock(&hp_mu);
            happening = buf[i] < NSIG ? sig_happening[buf[i]] : 0;
            pthread_mutex_unlock(&hp_mu);
            if (happening > 0) fire_happening(happening);
        }
    }
    return NULL;
}

/* ---- start-up of the timer and signal threads ---- */

static pthread_once_t ev_once = PTHREAD_ONCE_INIT;

static void ev_init(void) {
    pthread_condattr_t ca;
    pthread_condattr_init(&ca);
    pthread_condattr_setclock(&ca, CLOCK_MONOTONIC);
    pthread_cond_init(&tm_cv, &ca);
    pthread_condattr_destroy(&ca);

    if (pipe2(sig_pipe, O_CLOEXEC) == 0) {
        fcntl(sig_pipe[1], F_SETFL, fcntl(sig_pipe[1], F_GETFL) | O_NONBLOCK);
    } else {
        sig_pipe[0] = sig_pipe[1] = -1;
    }

    pthread_attr_t attr;
    pthread_t tid;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    pthread_create(&tid, &attr, timer_main, NULL);
    if (sig_pipe[0] >= 0) pthread_create(&tid, &attr, signal_main, NULL);
    pthread_attr_destroy(&attr);
}

static void ev_start(void) {
    pthread_once(&ev_once, ev_init);
}

void rtvm_events_vminit(JNIEnv *env) {
    (void) env;
    ev_start();
}

/* ---- timer natives ---- */

JNIEXPORT jint JNICALL
Java_javax_realtime_Timer_newTimer(JNIEnv *env, jobject self, jint dispatcher, jboolean heap) {
    (void) heap;
    if (!timer_ids(env)) return 0;
    ev_start();
    pthread_mutex_lock(&tm_mu);
    int slot = -1;
    for (int i = 0; i < tm_cap; i++) {
        if (tm_tab[i] == NULL || !tm_tab[i]->used) {
            slot = i;
            break;
        }
    }
    if (slot < 0) {
        int ncap = tm_cap ? tm_cap * 2 : 16;
        tmr_t **nt = realloc(tm_tab, sizeof(tmr_t *) * ncap);
        if (nt == NULL) {
            pthread_mutex_unlock(&tm_mu);
            return 0;
        }
        memset(nt + tm_cap, 0, sizeof(tmr_t *) * (ncap - tm_cap));
        tm_tab = nt;
        slot = tm_cap;
        tm_cap = ncap;
    }
    if (tm_tab[slot] == NULL && (tm_tab[slot] = calloc(1, sizeof(tmr_t))) == NULL) {
        pthread_mutex_unlock(&tm_mu);
        return 0;
    }
    tmr_t *t = tm_tab[slot];
    t->ref = (*env)->NewWeakGlobalRef(env, self);
    t->gen++;           /* a reused slot never matches an old delivery */
    t->armed = 0;
    t->pending = 0;
    t->period = 0;
    t->disp = dispatcher;
    t->used = 1;
    pthread_mutex_unlock(&tm_mu);
    return slot + 1;
}

JNIEXPORT jint JNICALL
Java_javax_realtime_Timer_setTimer(JNIEnv *env, jobject self, jint h, jboolean isAbs,
                                   jlong s1, jlong ns1, jlong s2, jlong ns2) {
    (void) env; (void) self;
    int64_t first = to_ns(s1, ns1), period = to_ns(s2, ns2);
    pthread_mutex_lock(&tm_mu);
    tmr_t *t = tm_get(h);
    if (t == NULL) {
        pthread_mutex_unlock(&tm_mu);
        return 0;
    }
    t->gen++;
    t->pending = 0;
    if (!isAbs && first == 0 && period == 0) {
        t->armed = 0;
    } else {
        int64_t mono = now_ns(CLOCK_MONOTONIC);
        /* absolute times are on the realtime clock's 1970 base */
        t->next = isAbs ? mono + (first - now_ns(CLOCK_REALTIME)) : mono + first;
        t->period = period > 0 ? period : 0;
        t->armed = 1;
    }
    pthread_cond_broadcast(&tm_cv);
    pthread_mutex_unlock(&tm_mu);
    return 1;
}

JNIEXPORT jint JNICALL
Java_javax_realtime_Timer_flushTimer(JNIEnv *env, jobject self, jint h) {
    (void) env; (void) self;
    pthread_mutex_lock(&tm_mu);
    tmr_t *t = tm_get(h);
    if (t != NULL) {
        /* the bump also voids a delivery waiting for Timer.lock, which the caller holds */
        t->gen++;
        t->pending = 0;
    }
    pthread_mutex_unlock(&tm_mu);
    return t != NULL;
}

JNIEXPORT jint JNICALL
Java_javax_realtime_Timer_freeTimer(JNIEnv *env, jobject self, jint h) {
    (void) self;
    pthread_mutex_lock(&tm_mu);
    tmr_t *t = tm_get(h);
    if (t != NULL) {
        t->gen++;
        t->armed = 0;
        t->pending = 0;
        t->used = 0;
        (*env)->DeleteWeakGlobalRef(env, t->ref);
        t->ref = NULL;
    }
    pthread_mutex_unlock(&tm_mu);
    return t != NULL;
}

/* ---- per-ee counters: deadline misses ---- */

typedef struct eerec {
    jlong ee;
    jlong missed;
    struct eerec *next;
} eerec_t;

static pthread_mutex_t ee_mu = PTHREAD_MUTEX_INITIALIZER;
static eerec_t *ee_tab[64];

/* called with ee_mu held */
static eerec_t *ee_find(jlong ee, int create) {
    eerec_t **head = &ee_tab[(uint64_t) ee % 64];
    for (eerec_t *r = *head; r != NULL; r = r->next)
        if (r->ee == ee) return r;
    if (!create) return NULL;
    eerec_t *r = calloc(1, sizeof(eerec_t));
    if (r == NULL) return NULL;
    r->ee = ee;
    r->next = *head;
    *head = r;
    return r;
}

JNIEXPORT void JNICALL
Java_javax_realtime_AsyncDMEvent_incrementDeadlineMissedCount0(JNIEnv *env, jobject self, jlong ee) {
    (void) env; (void) self;
    pthread_mutex_lock(&ee_mu);
    eerec_t *r = ee_find(ee, 1);
    if (r != NULL) r->missed++;
    pthread_mutex_unlock(&ee_mu);
}

JNIEXPORT jlong JNICALL
Java_javax_realtime_RealtimeThread_deadlineMissed0(JNIEnv *env, jobject self, jlong ee) {
    (void) env; (void) self;
    pthread_mutex_lock(&ee_mu);
    eerec_t *r = ee_find(ee, 0);
    jlong v = r != NULL ? r->missed : 0;
    pthread_mutex_unlock(&ee_mu);
    return v;
}

/* ---- EventDispatcherSet: happening bindings ---- */

JNIEXPORT void JNICALL
Java_javax_realtime_EventDispatcherSet_initEventDispatcherSet0(JNIEnv *env, jobject self) {
    (void) env; (void) self;
    ev_start();
}

JNIEXPORT void JNICALL
Java_javax_realtime_EventDispatcherSet_destroyEventDispatcherSet0(JNIEnv *env, jobject self) {
    (void) env; (void) self;
}

JNIEXPORT jint JNICALL
Java_javax_realtime_EventDispatcherSet_addEventDispatcher0(JNIEnv *env, jclass cls,
                                                          jint happening, jint dispatcher) {
    (void) env; (void) cls;
    if (happening < 0 || happening >= NUM_HAPPENINGS) return 0;
    ev_start();
    binding_t *b = malloc(sizeof(binding_t));
    if (b == NULL) return 0;
    pthread_mutex_lock(&hp_mu);
    if (hp_next_key <= 0) hp_next_key = 1;
    b->key = hp_next_key++;
    b->dispatcher = dispatcher;
    b->next = hp_tab[happening];
    if (hp_tab[happening] == NULL) signal_install(happening);
    hp_tab[happening] = b;
    int key = b->key;
    pthread_mutex_unlock(&hp_mu);
    return key;
}

JNIEXPORT jint JNICALL
Java_javax_realtime_EventDispatcherSet_removeEventDispatcher0(JNIEnv *env, jclass cls,
                                                             jint happening, jint key) {
    (void) env; (void) cls;
    if (happening < 0 || happening >= NUM_HAPPENINGS) return 0;
    int removed = 0;
    pthread_mutex_lock(&hp_mu);
    for (binding_t **p = &hp_tab[happening]; *p != NULL; p = &(*p)->next) {
        if ((*p)->key == key) {
            binding_t *b = *p;
            *p = b->next;
            free(b);
            removed = 1;
            break;
        }
    }
    if (removed && hp_tab[happening] == NULL) signal_restore(happening);
    pthread_mutex_unlock(&hp_mu);
    return removed;
}

JNIEXPORT void JNICALL
Java_javax_realtime_EventDispatcherSet_fireEventDispatchers0(JNIEnv *env, jclass cls, jint happening) {
    (void) env; (void) cls;
    fire_happening(happening);
}

/* ---- com.obdeto.Dispatcher and HighPriorityScheduler ---- */

JNIEXPORT void JNICALL
Java_com_obdeto_Dispatcher_runDispatcher(JNIEnv *env, jclass cls) {
    static int pid_set = 0;
    if (!pid_set) {
        jmethodID mid = (*env)->GetStaticMethodID(env, cls, "setPID", "(I)V");
        if (mid == NULL) return;
        (*env)->CallStaticVoidMethod(env, cls, mid, (jint) getpid());
        if ((*env)->ExceptionCheck(env)) return;
        pid_set = 1;
    }
    /* the dispatcher's work is the host's; this thread just stays parked for good */
    static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
    static pthread_cond_t cv = PTHREAD_COND_INITIALIZER;
    pthread_mutex_lock(&mu);
    for (;;)
        pthread_cond_wait(&cv, &mu);
}

JNIEXPORT jint JNICALL
Java_com_obdeto_HighPriorityScheduler_GetMaxPriority(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return sched_get_priority_max(SCHED_FIFO);
}

/* ---- asynchronous interruption: one pending AIE per thread ---- */

typedef struct aie_ent {
    jobject thread;     /* global refs */
    jobject aie;
    struct aie_ent *next;
} aie_ent_t;

static pthread_mutex_t aie_mu = PTHREAD_MUTEX_INITIALIZER;
static aie_ent_t *aie_list;
static jfieldID fid_aie_target, fid_aie_inrun;

static int thread_alive(jobject thread) {
    jint st = 0;
    if ((*rtvm_jvmti)->GetThreadState(rtvm_jvmti, thread, &st) != JVMTI_ERROR_NONE) return 0;
    return (st & JVMTI_THREAD_STATE_ALIVE) != 0;
}

/* called with aie_mu held */
static aie_ent_t **aie_find(JNIEnv *env, jobject thread) {
    for (aie_ent_t **p = &aie_list; *p != NULL; p = &(*p)->next)
        if ((*env)->IsSameObject(env, (*p)->thread, thread)) return p;
    return NULL;
}

/* called with aie_mu held */
static void aie_unlink(JNIEnv *env, aie_ent_t **p) {
    aie_ent_t *e = *p;
    *p = e->next;
    (*env)->DeleteGlobalRef(env, e->thread);
    (*env)->DeleteGlobalRef(env, e->aie);
    free(e);
}

/* java.lang.Thread's interrupt status field, NULL where this JDK has none */
static jfieldID thread_interrupted_field(JNIEnv *env) {
    static jfieldID fid;
    static int looked;
    if (!looked) {
        jclass tc = cached_class(env, &cls_thread, "java/lang/Thread");
        if (tc != NULL) fid = (*env)->GetFieldID(env, tc, "interrupted", "Z");
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
        looked = 1;
    }
    return fid;
}

static jobject current_thread(void) {
    jthread t = NULL;
    if ((*rtvm_jvmti)->GetCurrentThread(rtvm_jvmti, &t) != JVMTI_ERROR_NONE) return NULL;
    return t;
}

JNIEXPORT jboolean JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_postAIE0(JNIEnv *env, jobject self, jobject rt) {
    if (rt == NULL || !rtt_ids(env)) return JNI_FALSE;
    if (fid_aie_target == NULL || fid_aie_inrun == NULL) {
        jclass c = cached_class(env, &cls_aie, "javax/realtime/AsynchronouslyInterruptedException");
        if (c == NULL) return JNI_FALSE;
        fid_aie_target = (*env)->GetFieldID(env, c, "targetThread", "Ljavax/realtime/RealtimeThread;");
        fid_aie_inrun = (*env)->GetFieldID(env, c, "isInDoInterruptibleRun", "Z");
        if (fid_aie_target == NULL || fid_aie_inrun == NULL) return JNI_FALSE;
    }
    int alive = thread_alive(rt);
    pthread_mutex_lock(&aie_mu);
    /* entries of threads that died with an AIE pending are dropped here */
    for (aie_ent_t **p = &aie_list; *p != NULL;) {
        if (!thread_alive((*p)->thread)) aie_unlink(env, p);
        else p = &(*p)->next;
    }
    if (alive) {
        aie_ent_t **p = aie_find(env, rt);
        if (p != NULL) {
            (*env)->DeleteGlobalRef(env, (*p)->aie);
            (*p)->aie = (*env)->NewGlobalRef(env, self);
        } else {
            aie_ent_t *e = malloc(sizeof(aie_ent_t));
            if (e == NULL) alive = 0;
            else {
                e->thread = (*env)->NewGlobalRef(env, rt);
                e->aie = (*env)->NewGlobalRef(env, self);
                e->next = aie_list;
                aie_list = e;
            }
        }
    }
    pthread_mutex_unlock(&aie_mu);
    if (!alive) return JNI_FALSE;

    /* Inside doInterruptible: for the instance bound to rt, while its run() executes;
       for any other (the generic one), while rt's nesting depth is above zero. */
    jobject target = (*env)->GetObjectField(env, self, fid_aie_target);
    int inside;
    if (target != NULL && (*env)->IsSameObject(env, target, rt))
        inside = (*env)->GetBooleanField(env, self, fid_aie_inrun);
    else
        inside = (*env)->GetIntField(env, rt, fid_rtt_depth) > 0;
    if (target != NULL) (*env)->DeleteLocalRef(env, target);
    if (!inside) return JNI_TRUE;   /* stays pending until propagate or clear */

    jobject cur = current_thread();
    int self_post = cur != NULL && (*env)->IsSameObject(env, cur, rt);
    if (cur != NULL) (*env)->DeleteLocalRef(env, cur);
    if (self_post) {
        (*env)->Throw(env, (jthrowable) self);
        return JNI_TRUE;
    }
    /* StopThread also ends a sleep, wait or waitForNextPeriod the target is blocked in. It sets
       the target's interrupt status too, which would then break its next wait; that status is
       put back unless the target is in Thread.sleep, whose loop needs it to wake. */
    jint state = 0;
    (*rtvm_jvmti)->GetThreadState(rtvm_jvmti, rt, &state);
    jfieldID fid_int = thread_interrupted_field(env);
    jboolean was = fid_int != NULL ? (*env)->GetBooleanField(env, rt, fid_int) : JNI_TRUE;
    jvmtiError err = (*rtvm_jvmti)->StopThread(rtvm_jvmti, rt, self);
    if (err == JVMTI_ERROR_NONE && !was && !(state & JVMTI_THREAD_STATE_SLEEPING))
        (*env)->SetBooleanField(env, rt, fid_int, JNI_FALSE);
    return err != JVMTI_ERROR_THREAD_NOT_ALIVE;
}

JNIEXPORT jobject JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_getPendingAIE0(JNIEnv *env, jclass cls, jobject rt) {
    (void) cls;
    if (rt == NULL) return NULL;
    jobject r = NULL;
    pthread_mutex_lock(&aie_mu);
    aie_ent_t **p = aie_find(env, rt);
    if (p != NULL) r = (*env)->NewLocalRef(env, (*p)->aie);
    pthread_mutex_unlock(&aie_mu);
    return r;
}

JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_clearPendingAIE0(JNIEnv *env, jclass cls) {
    (void) cls;
    jobject cur = current_thread();
    if (cur == NULL) return;
    pthread_mutex_lock(&aie_mu);
    aie_ent_t **p = aie_find(env, cur);
    if (p != NULL) aie_unlink(env, p);
    pthread_mutex_unlock(&aie_mu);
    (*env)->DeleteLocalRef(env, cur);
}

JNIEXPORT void JNICALL
Java_javax_realtime_AsynchronouslyInterruptedException_propagate0(JNIEnv *env, jclass cls) {
    (void) cls;
    jobject cur = current_thread(), r = NULL;
    if (cur == NULL) return;
    pthread_mutex_lock(&aie_mu);
    aie_ent_t **p = aie_find(env, cur);
    if (p != NULL) r = (*env)->NewLocalRef(env, (*p)->aie);
    pthread_mutex_unlock(&aie_mu);
    (*env)->DeleteLocalRef(env, cur);
    if (r != NULL) (*env)->Throw(env, (jthrowable) r);
}

/* ---- MonitorControl: per-object policy and the default ---- */

#define MC_PI  1
#define MC_PCP 2

typedef struct mc_ent {
    jweak obj;
    int type, arg;
    struct mc_ent *next;
} mc_ent_t;

static pthread_mutex_t mc_mu = PTHREAD_MUTEX_INITIALIZER;
static mc_ent_t *mc_list;
static int mc_default_type = MC_PI, mc_default_arg;     /* as MonitorControl's first-use default */

/* the policy object for a stored code, through the Java factories */
static jobject mc_policy(JNIEnv *env, int type, int arg) {
    if (type == MC_PI) {
        jclass c = cached_class(env, &cls_pi, "javax/realtime/PriorityInheritance");
        if (c == NULL) return NULL;
        jmethodID m = (*env)->GetStaticMethodID(env, c, "instance", "()Ljavax/realtime/PriorityInheritance;");
        return m != NULL ? (*env)->CallStaticObjectMethod(env, c, m) : NULL;
    }
    if (type == MC_PCP) {
        jclass c = cached_class(env, &cls_pce, "javax/realtime/PriorityCeilingEmulation");
        if (c == NULL) return NULL;
        jmethodID m = (*env)->GetStaticMethodID(env, c, "instance", "(I)Ljavax/realtime/PriorityCeilingEmulation;");
        return m != NULL ? (*env)->CallStaticObjectMethod(env, c, m, (jint) arg) : NULL;
    }
    return NULL;
}

/* returns the previous policy code of obj (0 = none) */
JNIEXPORT jint JNICALL
Java_javax_realtime_MonitorControl_setMonitorControl0(JNIEnv *env, jclass cls, jobject obj, jint type, jint arg) {
    (void) cls;
    if (obj == NULL) return 0;
    int prev = 0;
    pthread_mutex_lock(&mc_mu);
    mc_ent_t *found = NULL;
    for (mc_ent_t **p = &mc_list; *p != NULL;) {
        mc_ent_t *e = *p;
        if ((*env)->IsSameObject(env, e->obj, NULL)) {     /* collected */
            *p = e->next;
            (*env)->DeleteWeakGlobalRef(env, e->obj);
            free(e);
            continue;
        }
        if (found == NULL && (*env)->IsSameObject(env, e->obj, obj)) found = e;
        p = &e->next;
    }
    if (found == NULL && (found = calloc(1, sizeof(mc_ent_t))) != NULL) {
        found->obj = (*env)->NewWeakGlobalRef(env, obj);
        found->next = mc_list;
        mc_list = found;
    }
    if (found != NULL) {
        prev = found->type;
        found->type = type;
        found->arg = arg;
    }
    pthread_mutex_unlock(&mc_mu);
    return prev;
}

JNIEXPORT void JNICALL
Java_javax_realtime_MonitorControl_setMonitorControl1(JNIEnv *env, jclass cls, jint type, jint arg) {
    (void) env; (void) cls;
    pthread_mutex_lock(&mc_mu);
    mc_default_type = type;
    mc_default_arg = arg;
    pthread_mutex_unlock(&mc_mu);
}

JNIEXPORT jobject JNICALL
Java_javax_realtime_MonitorControl_getMonitorControl0(JNIEnv *env, jclass cls, jobject obj) {
    (void) cls;
    if (obj == NULL) return NULL;
    pthread_mutex_lock(&mc_mu);
    int type = mc_default_type, arg = mc_default_arg;     /* an object without its own policy */
    for (mc_ent_t *e = mc_list; e != NULL; e = e->next) {
        if ((*env)->IsSameObject(env, e->obj, obj)) {
            type = e->type;
            arg = e->arg;
            break;
        }
    }
    pthread_mutex_unlock(&mc_mu);
    return mc_policy(env, type, arg);
}

/* ---- RealtimeThread scheduling natives ---- */

/* the realtime range of both schedulers (PriorityScheduler 11..38, HighPriorityScheduler 39..51) */
#define RT_PRIO_MIN 11
#define RT_PRIO_MAX 51

/* also applied by the thread start hook; the realtime range is spread over Java's 1..10, so a
   higher priority stays higher */
JNIEXPORT void JNICALL
Java_javax_realtime_RealtimeThread_setNativeRealtimePriority(JNIEnv *env, jclass cls,
                                                            jint ee, jint rtPrio, jint prio) {
    (void) cls;
    if (rtPrio >= RT_PRIO_MIN) prio = 1 + (rtPrio - RT_PRIO_MIN) * 9 / (RT_PRIO_MAX - RT_PRIO_MIN);
    jclass tc = cached_class(env, &cls_thread, "java/lang/Thread");
    if (tc == NULL) return;
    jmethodID setp = (*env)->GetMethodID(env, tc, "setPriority", "(I)V");
    if (setp == NULL) return;
    jobject thread = rtvm_thread_of_ee(env, ee);
    if (thread == NULL) return;
    (*env)->CallVoidMethod(env, thread, setp, prio < 1 ? 1 : prio > 10 ? 10 : prio);
    (*env)->DeleteLocalRef(env, thread);
}

/* ---- com.obdeto.VM, Processor, CoreExtension ---- */

static int vm_global_ref_checks;
static __thread int vm_thread_ref_checks;

JNIEXPORT void JNICALL
Java_com_obdeto_VM_setGlobalRefChecks(JNIEnv *env, jclass cls, jboolean val) {
    (void) env; (void) cls;
    __atomic_store_n(&vm_global_ref_checks, val != JNI_FALSE, __ATOMIC_RELEASE);
}

JNIEXPORT void JNICALL
Java_com_obdeto_VM_setCurrentThreadRefChecks(JNIEnv *env, jclass cls, jboolean val) {
    (void) env; (void) cls;
    vm_thread_ref_checks = val != JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_obdeto_CoreExtension_HeapMemoryAdapter_bootNative(JNIEnv *env, jclass cls, jobject hm) {
    (void) env; (void) cls; (void) hm;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_obdeto_CoreExtension_RTThreadAdaptor_bootNative(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return 0;
}

JNIEXPORT jint JNICALL
Java_com_obdeto_CoreExtension_RTMonitorAdapter_bootNative(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    return 0;
}
