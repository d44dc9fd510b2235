package calrarel;

import unnamed.Heart;
import unnamed.a;
import unnamed.aa;
import unnamed.ab;
import unnamed.ac;
import unnamed.ad;
import unnamed.ae;
import unnamed.af;
import unnamed.ag;
import unnamed.b;
import unnamed.ba;
import unnamed.bb;
import unnamed.bc;
import unnamed.bd;
import unnamed.be;
import unnamed.bf;
import unnamed.bg;
import unnamed.bh;
import unnamed.bi;
import unnamed.bj;
import unnamed.bl;
import unnamed.bm;
import unnamed.bn;
import unnamed.bq;
import unnamed.br;
import unnamed.bs;
import unnamed.bt;
import unnamed.bu;
import unnamed.bv;
import unnamed.bw;
import unnamed.bx;
import unnamed.by;
import unnamed.bz;
import unnamed.ca;
import unnamed.cb;
import unnamed.cc;
import unnamed.cd;
import unnamed.ce;
import unnamed.cg;
import unnamed.ch;
import unnamed.ci;
import unnamed.cj;
import unnamed.ck;
import unnamed.cl;
import unnamed.cm;
import unnamed.cn;
import unnamed.co;
import unnamed.cp;
import unnamed.cq;
import unnamed.cr;
import unnamed.ct;
import unnamed.cu;
import unnamed.cv;
import unnamed.cy;
import unnamed.cz;
import unnamed.d;
import unnamed.da;
import unnamed.db;
import unnamed.dc;
import unnamed.dd;
import unnamed.de;
import unnamed.df;
import unnamed.dg;
import unnamed.dh;
import unnamed.di;
import unnamed.dj;
import unnamed.dk;
import unnamed.dl;
import unnamed.dm;
import unnamed.do_;
import unnamed.dp;
import unnamed.dq;
import unnamed.dr;
import unnamed.ds;
import unnamed.dt;
import unnamed.du;
import unnamed.dv;
import unnamed.dw;
import unnamed.dx;
import unnamed.dy;
import unnamed.dz;
import unnamed.e;
import unnamed.eb;
import unnamed.ec;
import unnamed.ed;
import unnamed.eg;
import unnamed.eh;
import unnamed.ei;
import unnamed.ej;
import unnamed.ek;
import unnamed.el;
import unnamed.em;
import unnamed.en;
import unnamed.eo;
import unnamed.ep;
import unnamed.eq;
import unnamed.er;
import unnamed.es;
import unnamed.et;
import unnamed.eu;
import unnamed.ew;
import unnamed.ex;
import unnamed.ey;
import unnamed.ez;
import unnamed.f;
import unnamed.fa;
import unnamed.fb;
import unnamed.fc;
import unnamed.fd;
import unnamed.fe;
import unnamed.ff;
import unnamed.fg;
import unnamed.fh;
import unnamed.fj;
import unnamed.fk;
import unnamed.fl;
import unnamed.fo;
import unnamed.fp;
import unnamed.fq;
import unnamed.fr;
import unnamed.fs;
import unnamed.ft;
import unnamed.fu;
import unnamed.fv;
import unnamed.fw;
import unnamed.fx;
import unnamed.fy;
import unnamed.fz;
import unnamed.ga;
import unnamed.gb;
import unnamed.gc;
import unnamed.ge;
import unnamed.gf;
import unnamed.i;
import unnamed.j;
import unnamed.k;
import unnamed.l;
import unnamed.m;
import unnamed.n;
import unnamed.o;
import unnamed.p;
import unnamed.q;
import unnamed.r;
import unnamed.s;
import unnamed.t;
import unnamed.u;
import unnamed.v;
import unnamed.w;
import unnamed.y;
import unnamed.z;

/**
 * Holds only static dispatch methods. Being abstract stops direct instantiation, and nothing here
 * needs an instance.
 */
public abstract class ClassManager {
    // Re-runs the static initializer copy of the class with the given simple name.
    public static void reinitClass(String className) {
        // Matching is exact and case-sensitive through String.equals on the simple name. A
        // qualified name such as "unnamed.a" matches nothing. A null className throws
        // NullPointerException at this first comparison, before any class is touched. A name not
        // listed falls through every branch and the method returns without error or effect.
        if (className.equals("Heart"))
            Heart.staticClinitSuperClone();
        else if (className.equals("a"))
            a.staticClinitSuperClone();
        else if (className.equals("aa"))
            aa.staticClinitSuperClone();
        else if (className.equals("ab"))
            ab.staticClinitSuperClone();
        else if (className.equals("ac"))
            ac.staticClinitSuperClone();
        else if (className.equals("ad"))
            ad.staticClinitSuperClone();
        else if (className.equals("ae"))
            ae.staticClinitSuperClone();
        else if (className.equals("af"))
            af.staticClinitSuperClone();
        else if (className.equals("ag"))
            ag.staticClinitSuperClone();
        else if (className.equals("b"))
            b.staticClinitSuperClone();
        else if (className.equals("d"))
            d.staticClinitSuperClone();
        else if (className.equals("e"))
            e.staticClinitSuperClone();
        else if (className.equals("f"))
            f.staticClinitSuperClone();
        else if (className.equals("i"))
            i.staticClinitSuperClone();
        else if (className.equals("j"))
            j.staticClinitSuperClone();
        else if (className.equals("k"))
            k.staticClinitSuperClone();
        else if (className.equals("l"))
            l.staticClinitSuperClone();
        else if (className.equals("m"))
            m.staticClinitSuperClone();
        else if (className.equals("n"))
            n.staticClinitSuperClone();
        else if (className.equals("o"))
            o.staticClinitSuperClone();
        else if (className.equals("p"))
            p.staticClinitSuperClone();
        else if (className.equals("q"))
            q.staticClinitSuperClone();
        else if (className.equals("r"))
            r.staticClinitSuperClone();
        else if (className.equals("s"))
            s.staticClinitSuperClone();
        else if (className.equals("t"))
            t.staticClinitSuperClone();
        else if (className.equals("u"))
            u.staticClinitSuperClone();
        else if (className.equals("v"))
            v.staticClinitSuperClone();
        else if (className.equals("w"))
            w.staticClinitSuperClone();
        else if (className.equals("y"))
            y.staticClinitSuperClone();
        else if (className.equals("z"))
            z.staticClinitSuperClone();
        else if (className.equals("ba"))
            ba.staticClinitSuperClone();
        else if (className.equals("bb"))
            bb.staticClinitSuperClone();
        else if (className.equals("bc"))
            bc.staticClinitSuperClone();
        else if (className.equals("bd"))
            bd.staticClinitSuperClone();
        else if (className.equals("be"))
            be.staticClinitSuperClone();
        else if (className.equals("bf"))
            bf.staticClinitSuperClone();
        else if (className.equals("bg"))
            bg.staticClinitSuperClone();
        else if (className.equals("bh"))
            bh.staticClinitSuperClone();
        else if (className.equals("bi"))
            bi.staticClinitSuperClone();
        else if (className.equals("bj"))
            bj.staticClinitSuperClone();
        else if (className.equals("bl"))
            bl.staticClinitSuperClone();
        else if (className.equals("bm"))
            bm.staticClinitSuperClone();
        else if (className.equals("bn"))
            bn.staticClinitSuperClone();
        else if (className.equals("bq"))
            bq.staticClinitSuperClone();
        else if (className.equals("br"))
            br.staticClinitSuperClone();
        else if (className.equals("bs"))
            bs.staticClinitSuperClone();
        else if (className.equals("bt"))
            bt.staticClinitSuperClone();
        else if (className.equals("bu"))
            bu.staticClinitSuperClone();
        else if (className.equals("bv"))
            bv.staticClinitSuperClone();
        else if (className.equals("bw"))
            bw.staticClinitSuperClone();
        else if (className.equals("bx"))
            bx.staticClinitSuperClone();
        else if (className.equals("by"))
            by.staticClinitSuperClone();
        else if (className.equals("bz"))
            bz.staticClinitSuperClone();
        else if (className.equals("ca"))
            ca.staticClinitSuperClone();
        else if (className.equals("cb"))
            cb.staticClinitSuperClone();
        else if (className.equals("cc"))
            cc.staticClinitSuperClone();
        else if (className.equals("cd"))
            cd.staticClinitSuperClone();
        else if (className.equals("ce"))
            ce.staticClinitSuperClone();
        else if (className.equals("cg"))
            cg.staticClinitSuperClone();
        else if (className.equals("ch"))
            ch.staticClinitSuperClone();
        else if (className.equals("ci"))
            ci.staticClinitSuperClone();
        else if (className.equals("cj"))
            cj.staticClinitSuperClone();
        else if (className.equals("ck"))
            ck.staticClinitSuperClone();
        else if (className.equals("cl"))
            cl.staticClinitSuperClone();
        else if (className.equals("cm"))
            cm.staticClinitSuperClone();
        else if (className.equals("cn"))
            cn.staticClinitSuperClone();
        else if (className.equals("co"))
            co.staticClinitSuperClone();
        else if (className.equals("cp"))
            cp.staticClinitSuperClone();
        else if (className.equals("cq"))
            cq.staticClinitSuperClone();
        else if (className.equals("cr"))
            cr.staticClinitSuperClone();
        else if (className.equals("ct"))
            ct.staticClinitSuperClone();
        else if (className.equals("cu"))
            cu.staticClinitSuperClone();
        else if (className.equals("cv"))
            cv.staticClinitSuperClone();
        else if (className.equals("cy"))
            cy.staticClinitSuperClone();
        else if (className.equals("cz"))
            cz.staticClinitSuperClone();
        else if (className.equals("da"))
            da.staticClinitSuperClone();
        else if (className.equals("db"))
            db.staticClinitSuperClone();
        else if (className.equals("dc"))
            dc.staticClinitSuperClone();
        else if (className.equals("dd"))
            dd.staticClinitSuperClone();
        else if (className.equals("de"))
            de.staticClinitSuperClone();
        else if (className.equals("df"))
            df.staticClinitSuperClone();
        else if (className.equals("dg"))
            dg.staticClinitSuperClone();
        else if (className.equals("dh"))
            dh.staticClinitSuperClone();
        else if (className.equals("di"))
            di.staticClinitSuperClone();
        else if (className.equals("dj"))
            dj.staticClinitSuperClone();
        else if (className.equals("dk"))
            dk.staticClinitSuperClone();
        else if (className.equals("dl"))
            dl.staticClinitSuperClone();
        else if (className.equals("dm"))
            dm.staticClinitSuperClone();
        else if (className.equals("do"))
            do_.staticClinitSuperClone();
        else if (className.equals("dp"))
            dp.staticClinitSuperClone();
        else if (className.equals("dq"))
            dq.staticClinitSuperClone();
        else if (className.equals("dr"))
            dr.staticClinitSuperClone();
        else if (className.equals("ds"))
            ds.staticClinitSuperClone();
        else if (className.equals("dt"))
            dt.staticClinitSuperClone();
        else if (className.equals("du"))
            du.staticClinitSuperClone();
        else if (className.equals("dv"))
            dv.staticClinitSuperClone();
        else if (className.equals("dw"))
            dw.staticClinitSuperClone();
        else if (className.equals("dx"))
            dx.staticClinitSuperClone();
        else if (className.equals("dy"))
            dy.staticClinitSuperClone();
        else if (className.equals("dz"))
            dz.staticClinitSuperClone();
        else if (className.equals("eb"))
            eb.staticClinitSuperClone();
        else if (className.equals("ec"))
            ec.staticClinitSuperClone();
        else if (className.equals("ed"))
            ed.staticClinitSuperClone();
        else if (className.equals("eg"))
            eg.staticClinitSuperClone();
        else if (className.equals("eh"))
            eh.staticClinitSuperClone();
        else if (className.equals("ei"))
            ei.staticClinitSuperClone();
        else if (className.equals("ej"))
            ej.staticClinitSuperClone();
        else if (className.equals("ek"))
            ek.staticClinitSuperClone();
        else if (className.equals("el"))
            el.staticClinitSuperClone();
        else if (className.equals("em"))
            em.staticClinitSuperClone();
        else if (className.equals("en"))
            en.staticClinitSuperClone();
        else if (className.equals("eo"))
            eo.staticClinitSuperClone();
        else if (className.equals("ep"))
            ep.staticClinitSuperClone();
        else if (className.equals("eq"))
            eq.staticClinitSuperClone();
        else if (className.equals("er"))
            er.staticClinitSuperClone();
        else if (className.equals("es"))
            es.staticClinitSuperClone();
        else if (className.equals("et"))
            et.staticClinitSuperClone();
        else if (className.equals("eu"))
            eu.staticClinitSuperClone();
        else if (className.equals("ew"))
            ew.staticClinitSuperClone();
        else if (className.equals("ex"))
            ex.staticClinitSuperClone();
        else if (className.equals("ey"))
            ey.staticClinitSuperClone();
        else if (className.equals("ez"))
            ez.staticClinitSuperClone();
        else if (className.equals("fa"))
            fa.staticClinitSuperClone();
        else if (className.equals("fb"))
            fb.staticClinitSuperClone();
        else if (className.equals("fc"))
            fc.staticClinitSuperClone();
        else if (className.equals("fd"))
            fd.staticClinitSuperClone();
        else if (className.equals("fe"))
            fe.staticClinitSuperClone();
        else if (className.equals("ff"))
            ff.staticClinitSuperClone();
        else if (className.equals("fg"))
            fg.staticClinitSuperClone();
        else if (className.equals("fh"))
            fh.staticClinitSuperClone();
        else if (className.equals("fj"))
            fj.staticClinitSuperClone();
        else if (className.equals("fk"))
            fk.staticClinitSuperClone();
        else if (className.equals("fl"))
            fl.staticClinitSuperClone();
        else if (className.equals("fo"))
            fo.staticClinitSuperClone();
        else if (className.equals("fp"))
            fp.staticClinitSuperClone();
        else if (className.equals("fq"))
            fq.staticClinitSuperClone();
        else if (className.equals("fr"))
            fr.staticClinitSuperClone();
        else if (className.equals("fs"))
            fs.staticClinitSuperClone();
        else if (className.equals("ft"))
            ft.staticClinitSuperClone();
        else if (className.equals("fu"))
            fu.staticClinitSuperClone();
        else if (className.equals("fv"))
            fv.staticClinitSuperClone();
        else if (className.equals("fw"))
            fw.staticClinitSuperClone();
        else if (className.equals("fx"))
            fx.staticClinitSuperClone();
        else if (className.equals("fy"))
            fy.staticClinitSuperClone();
        else if (className.equals("fz"))
            fz.staticClinitSuperClone();
        else if (className.equals("ga"))
            ga.staticClinitSuperClone();
        else if (className.equals("gb"))
            gb.staticClinitSuperClone();
        else if (className.equals("gc"))
            gc.staticClinitSuperClone();
        else if (className.equals("ge"))
            ge.staticClinitSuperClone();
        else if (className.equals("gf"))
            gf.staticClinitSuperClone();
    }

    // Runs the static cleanup routine of the class with the given simple name.
    public static void cleanClass(String className) {
        // The same rules as reinitClass apply: an exact, case-sensitive simple-name match,
        // NullPointerException on null, and a silent no-op for unknown names. The name list and
        // its order mirror reinitClass. A class added to or removed from one method needs the same
        // change in the other, or one operation will silently skip that class.
        if (className.equals("Heart")) {
            // Calling a static method makes the JVM initialize its class first if that has not
            // happened yet. Cleaning a class that was never used therefore runs its own static
            // initializer before the cleanup routine.
            Heart.staticSuperCleaningRoutine();
        } else if (className.equals("a")) {
            // equals compares whole strings, so "a" never matches "aa" or "ab". Each name appears
            // once, so branch order affects only how many comparisons run, never which routine is
            // chosen.
            a.staticSuperCleaningRoutine();
        } else if (className.equals("aa")) {
            aa.staticSuperCleaningRoutine();
        } else if (className.equals("ab")) {
            ab.staticSuperCleaningRoutine();
        } else if (className.equals("ac")) {
            ac.staticSuperCleaningRoutine();
        } else if (className.equals("ad")) {
            ad.staticSuperCleaningRoutine();
        } else if (className.equals("ae")) {
            ae.staticSuperCleaningRoutine();
        } else if (className.equals("af")) {
            af.staticSuperCleaningRoutine();
        } else if (className.equals("ag")) {
            ag.staticSuperCleaningRoutine();
        } else if (className.equals("b")) {
            // The single-letter names follow the two-letter "a" names here rather than sitting in
            // strict alphabetical order. A new entry can go anywhere in the chain without changing
            // the result, as long as its string is not already present.
            b.staticSuperCleaningRoutine();
        } else if (className.equals("d")) {
            d.staticSuperCleaningRoutine();
        } else if (className.equals("e")) {
            e.staticSuperCleaningRoutine();
        } else if (className.equals("f")) {
            f.staticSuperCleaningRoutine();
        } else if (className.equals("i")) {
            i.staticSuperCleaningRoutine();
        } else if (className.equals("j")) {
            j.staticSuperCleaningRoutine();
        } else if (className.equals("k")) {
            k.staticSuperCleaningRoutine();
        } else if (className.equals("l")) {
            l.staticSuperCleaningRoutine();
        } else if (className.equals("m")) {
            m.staticSuperCleaningRoutine();
        } else if (className.equals("n")) {
            n.staticSuperCleaningRoutine();
        } else if (className.equals("o")) {
            o.staticSuperCleaningRoutine();
        } else if (className.equals("p")) {
            p.staticSuperCleaningRoutine();
        } else if (className.equals("q")) {
            q.staticSuperCleaningRoutine();
        } else if (className.equals("r")) {
            r.staticSuperCleaningRoutine();
        } else if (className.equals("s")) {
            s.staticSuperCleaningRoutine();
        } else if (className.equals("t")) {
            t.staticSuperCleaningRoutine();
        } else if (className.equals("u")) {
            u.staticSuperCleaningRoutine();
        } else if (className.equals("v")) {
            v.staticSuperCleaningRoutine();
        } else if (className.equals("w")) {
            w.staticSuperCleaningRoutine();
        } else if (className.equals("y")) {
            y.staticSuperCleaningRoutine();
        } else if (className.equals("z")) {
            z.staticSuperCleaningRoutine();
        } else if (className.equals("ba")) {
            ba.staticSuperCleaningRoutine();
        } else if (className.equals("bb")) {
            bb.staticSuperCleaningRoutine();
        } else if (className.equals("bc")) {
            bc.staticSuperCleaningRoutine();
        } else if (className.equals("bd")) {
            bd.staticSuperCleaningRoutine();
        } else if (className.equals("be")) {
            be.staticSuperCleaningRoutine();
        } else if (className.equals("bf")) {
            bf.staticSuperCleaningRoutine();
        } else if (className.equals("bg")) {
            bg.staticSuperCleaningRoutine();
        } else if (className.equals("bh")) {
            bh.staticSuperCleaningRoutine();
        } else if (className.equals("bi")) {
            bi.staticSuperCleaningRoutine();
        } else if (className.equals("bj")) {
            bj.staticSuperCleaningRoutine();
        } else if (className.equals("bl")) {
            bl.staticSuperCleaningRoutine();
        } else if (className.equals("bm")) {
            bm.staticSuperCleaningRoutine();
        } else if (className.equals("bn")) {
            bn.staticSuperCleaningRoutine();
        } else if (className.equals("bq")) {
            bq.staticSuperCleaningRoutine();
        } else if (className.equals("br")) {
            br.staticSuperCleaningRoutine();
        } else if (className.equals("bs")) {
            bs.staticSuperCleaningRoutine();
        } else if (className.equals("bt")) {
            bt.staticSuperCleaningRoutine();
        } else if (className.equals("bu")) {
            bu.staticSuperCleaningRoutine();
        } else if (className.equals("bv")) {
            bv.staticSuperCleaningRoutine();
        } else if (className.equals("bw")) {
            bw.staticSuperCleaningRoutine();
        } else if (className.equals("bx")) {
            bx.staticSuperCleaningRoutine();
        } else if (className.equals("by")) {
            by.staticSuperCleaningRoutine();
        } else if (className.equals("bz")) {
            bz.staticSuperCleaningRoutine();
        } else if (className.equals("ca")) {
            ca.staticSuperCleaningRoutine();
        } else if (className.equals("cb")) {
            cb.staticSuperCleaningRoutine();
        } else if (className.equals("cc")) {
            cc.staticSuperCleaningRoutine();
        } else if (className.equals("cd")) {
            cd.staticSuperCleaningRoutine();
        } else if (className.equals("ce")) {
            ce.staticSuperCleaningRoutine();
        } else if (className.equals("cg")) {
            cg.staticSuperCleaningRoutine();
        } else if (className.equals("ch")) {
            ch.staticSuperCleaningRoutine();
        } else if (className.equals("ci")) {
            ci.staticSuperCleaningRoutine();
        } else if (className.equals("cj")) {
            cj.staticSuperCleaningRoutine();
        } else if (className.equals("ck")) {
            ck.staticSuperCleaningRoutine();
        } else if (className.equals("cl")) {
            cl.staticSuperCleaningRoutine();
        } else if (className.equals("cm")) {
            cm.staticSuperCleaningRoutine();
        } else if (className.equals("cn")) {
            cn.staticSuperCleaningRoutine();
        } else if (className.equals("co")) {
            co.staticSuperCleaningRoutine();
        } else if (className.equals("cp")) {
            cp.staticSuperCleaningRoutine();
        } else if (className.equals("cq")) {
            cq.staticSuperCleaningRoutine();
        } else if (className.equals("cr")) {
            cr.staticSuperCleaningRoutine();
        } else if (className.equals("ct")) {
            ct.staticSuperCleaningRoutine();
        } else if (className.equals("cu")) {
            cu.staticSuperCleaningRoutine();
        } else if (className.equals("cv")) {
            cv.staticSuperCleaningRoutine();
        } else if (className.equals("cy")) {
            cy.staticSuperCleaningRoutine();
        } else if (className.equals("cz")) {
            cz.staticSuperCleaningRoutine();
        } else if (className.equals("da")) {
            da.staticSuperCleaningRoutine();
        } else if (className.equals("db")) {
            db.staticSuperCleaningRoutine();
        } else if (className.equals("dc")) {
            dc.staticSuperCleaningRoutine();
        } else if (className.equals("dd")) {
            dd.staticSuperCleaningRoutine();
        } else if (className.equals("de")) {
            de.staticSuperCleaningRoutine();
        } else if (className.equals("df")) {
            df.staticSuperCleaningRoutine();
        } else if (className.equals("dg")) {
            dg.staticSuperCleaningRoutine();
        } else if (className.equals("dh")) {
            dh.staticSuperCleaningRoutine();
        } else if (className.equals("di")) {
            di.staticSuperCleaningRoutine();
        } else if (className.equals("dj")) {
            dj.staticSuperCleaningRoutine();
        } else if (className.equals("dk")) {
            dk.staticSuperCleaningRoutine();
        } else if (className.equals("dl")) {
            dl.staticSuperCleaningRoutine();
        } else if (className.equals("dm")) {
            dm.staticSuperCleaningRoutine();
        } else if (className.equals("do")) {
            // "do" is a reserved word in Java and cannot name a class, so the string "do"
            // dispatches to do_. Callers must pass "do"; passing "do_" matches no branch and does
            // nothing.
            do_.staticSuperCleaningRoutine();
        } else if (className.equals("dp")) {
            dp.staticSuperCleaningRoutine();
        } else if (className.equals("dq")) {
            dq.staticSuperCleaningRoutine();
        } else if (className.equals("dr")) {
            dr.staticSuperCleaningRoutine();
        } else if (className.equals("ds")) {
            ds.staticSuperCleaningRoutine();
        } else if (className.equals("dt")) {
            dt.staticSuperCleaningRoutine();
        } else if (className.equals("du")) {
            du.staticSuperCleaningRoutine();
        } else if (className.equals("dv")) {
            dv.staticSuperCleaningRoutine();
        } else if (className.equals("dw")) {
            dw.staticSuperCleaningRoutine();
        } else if (className.equals("dx")) {
            dx.staticSuperCleaningRoutine();
        } else if (className.equals("dy")) {
            dy.staticSuperCleaningRoutine();
        } else if (className.equals("dz")) {
            dz.staticSuperCleaningRoutine();
        } else if (className.equals("eb")) {
            // Comparisons run top to bottom. A name near the end of the chain, such as "eb" or
            // anything after it, is checked only after every earlier string has failed to match.
            // The cost per call grows with the length of the list.
            eb.staticSuperCleaningRoutine();
        } else if (className.equals("ec")) {
            ec.staticSuperCleaningRoutine();
        } else if (className.equals("ed")) {
            ed.staticSuperCleaningRoutine();
        } else if (className.equals("eg")) {
            eg.staticSuperCleaningRoutine();
        } else if (className.equals("eh")) {
            eh.staticSuperCleaningRoutine();
        } else if (className.equals("ei")) {
            ei.staticSuperCleaningRoutine();
        } else if (className.equals("ej")) {
            ej.staticSuperCleaningRoutine();
        } else if (className.equals("ek")) {
            ek.staticSuperCleaningRoutine();
        } else if (className.equals("el")) {
            el.staticSuperCleaningRoutine();
        } else if (className.equals("em")) {
            em.staticSuperCleaningRoutine();
        } else if (className.equals("en")) {
            en.staticSuperCleaningRoutine();
        } else if (className.equals("eo")) {
            eo.staticSuperCleaningRoutine();
        } else if (className.equals("ep")) {
            ep.staticSuperCleaningRoutine();
        } else if (className.equals("eq")) {
            eq.staticSuperCleaningRoutine();
        } else if (className.equals("er")) {
            er.staticSuperCleaningRoutine();
        } else if (className.equals("es")) {
            es.staticSuperCleaningRoutine();
        } else if (className.equals("et")) {
            et.staticSuperCleaningRoutine();
        } else if (className.equals("eu")) {
            eu.staticSuperCleaningRoutine();
        } else if (className.equals("ew")) {
            ew.staticSuperCleaningRoutine();
        } else if (className.equals("ex")) {
            ex.staticSuperCleaningRoutine();
        } else if (className.equals("ey")) {
            ey.staticSuperCleaningRoutine();
        } else if (className.equals("ez")) {
            ez.staticSuperCleaningRoutine();
        } else if (className.equals("fa")) {
            fa.staticSuperCleaningRoutine();
        } else if (className.equals("fb")) {
            fb.staticSuperCleaningRoutine();
        } else if (className.equals("fc")) {
            fc.staticSuperCleaningRoutine();
        } else if (className.equals("fd")) {
            fd.staticSuperCleaningRoutine();
        } else if (className.equals("fe")) {
            fe.staticSuperCleaningRoutine();
        } else if (className.equals("ff")) {
            ff.staticSuperCleaningRoutine();
        } else if (className.equals("fg")) {
            fg.staticSuperCleaningRoutine();
        } else if (className.equals("fh")) {
            fh.staticSuperCleaningRoutine();
        } else if (className.equals("fj")) {
            fj.staticSuperCleaningRoutine();
        } else if (className.equals("fk")) {
            fk.staticSuperCleaningRoutine();
        } else if (className.equals("fl")) {
            fl.staticSuperCleaningRoutine();
        } else if (className.equals("fo")) {
            fo.staticSuperCleaningRoutine();
        } else if (className.equals("fp")) {
            fp.staticSuperCleaningRoutine();
        } else if (className.equals("fq")) {
            fq.staticSuperCleaningRoutine();
        } else if (className.equals("fr")) {
            fr.staticSuperCleaningRoutine();
        } else if (className.equals("fs")) {
            fs.staticSuperCleaningRoutine();
        } else if (className.equals("ft")) {
            ft.staticSuperCleaningRoutine();
        } else if (className.equals("fu")) {
            fu.staticSuperCleaningRoutine();
        } else if (className.equals("fv")) {
            fv.staticSuperCleaningRoutine();
        } else if (className.equals("fw")) {
            fw.staticSuperCleaningRoutine();
        } else if (className.equals("fx")) {
            fx.staticSuperCleaningRoutine();
        } else if (className.equals("fy")) {
            fy.staticSuperCleaningRoutine();
        } else if (className.equals("fz")) {
            fz.staticSuperCleaningRoutine();
        } else if (className.equals("ga")) {
            ga.staticSuperCleaningRoutine();
        } else if (className.equals("gb")) {
            gb.staticSuperCleaningRoutine();
        } else if (className.equals("gc")) {
            gc.staticSuperCleaningRoutine();
        } else if (className.equals("ge")) {
            ge.staticSuperCleaningRoutine();
        } else if (className.equals("gf")) {
            // This is the last branch and there is no trailing else. An unmatched name is neither
            // reported nor thrown, so a misspelled or unlisted name passes without notice.
            gf.staticSuperCleaningRoutine();
        }
    }
}
