#!/usr/bin/env python3
"""aapt 1 (Android 10 framework-res) compatibility for AAR res/ dirs.
fix <res>...  : drop <attr name="android:X"/> from declare-styleables when X is not in $FW_ATTRS (made by aar-prepare.sh),
                record them in <res>/../dropped-attrs.txt
rjava <rdir> <dropped files...> : add <Styleable>_android_X fields to every generated R.java
                (alias of the local attr X if the styleable has one, else -1)"""
import sys, os, re, glob
here = os.path.dirname(os.path.abspath(__file__))
if sys.argv[1] == 'fix':
    known = set(open(os.environ['FW_ATTRS']).read().split())
    for res in sys.argv[2:]:
        dropped = []
        import shutil
        # qualifiers -v30 and up need framework resources newer than API 29: drop those dirs, but not
        # layouts (glance's -v31/-v33 ones use API 29 attributes only, and SDK 31+ reads them)
        for dd in glob.glob(os.path.join(res, '*-v*')):
            m = re.search(r'-v(\d+)(?:$|-)', os.path.basename(dd))
            if m and int(m.group(1)) >= 30 and not os.path.basename(dd).startswith('layout'): shutil.rmtree(dd); dropped.append(f'DIR {os.path.basename(dd)}')
        # aapt 1 needs @+id for ids first seen in a layout
        for f in glob.glob(os.path.join(res, 'layout*', '*.xml')):
            t = open(f, encoding='utf-8').read(); t2 = t.replace('"@id/', '"@+id/')
            if t2 != t: open(f, 'w', encoding='utf-8').write(t2)
        # aapt 1 has no <macro>: inline @macro/x references and drop the definitions
        macros = {}
        for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
            s = open(f, encoding='utf-8').read()
            for m in re.finditer(r'<macro name="([^"]+)">(.*?)</macro>', s, re.S): macros[m.group(1)] = m.group(2).strip()
            if macros: open(f, 'w', encoding='utf-8').write(re.sub(r'\s*<macro name="[^"]+">.*?</macro>', '', s, flags=re.S))
        if macros:
            for f in glob.glob(os.path.join(res, '**', '*.xml'), recursive=True):
                s = open(f, encoding='utf-8').read()
                s2 = re.sub(r'@macro/([A-Za-z0-9_.]+)', lambda m: macros.get(m.group(1), m.group(0)), s)
                if s2 != s: open(f, 'w', encoding='utf-8').write(s2)
        for f in glob.glob(os.path.join(res, 'values*', '*.xml')):
            s = s0 = open(f, encoding='utf-8').read()
            def sty(m):
                name = m.group(1); body = m.group(2)
                def at(a):
                    x = a.group(1)
                    if x in known: return a.group(0)
                    dropped.append(f'{name} {x}'); return ''
                body = re.sub(r'<attr name="android:([A-Za-z0-9_]+)"\s*/>', at, body)
                seen = set()
                def dup(a):  # aapt 1 rejects an attr listed twice in one styleable
                    if a.group(1) in seen: return ''
                    seen.add(a.group(1)); return a.group(0)
                body = re.sub(r'<attr name="([^"]+)"\s*/>', dup, body)
                return f'<declare-styleable name="{name}">{body}</declare-styleable>'
            # <attr format=".." name="android:X"/> in a styleable re-declares a framework attr: aapt 1 refuses
            s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"\s*/>', r'<attr name="\1"/>', s)
            # style items setting framework attrs newer than API 29 (e.g. android:clipToOutline): drop
            s = re.sub(r'\s*<item name="android:([A-Za-z0-9_]+)">[^<]*</item>', lambda m: m.group(0) if m.group(1) in known else '', s)
            s2 = re.sub(r'<declare-styleable name="([^"]+)">(.*?)</declare-styleable>', sty, s, flags=re.S)
            if s2 != s0: open(f, 'w', encoding='utf-8').write(s2)
        if dropped:
            with open(os.path.join(res, '..', 'dropped-attrs.txt'), 'a') as o: o.write('\n'.join(dropped) + '\n')
else:
    rdir = sys.argv[2]; drops = set()
    for f in sys.argv[3:]:
        drops |= {tuple(l.split()) for l in open(f) if l.strip()}
    for rj in glob.glob(os.path.join(rdir, '**', 'R.java'), recursive=True):
        s = open(rj).read(); add = []
        for sty, x in sorted(drops):
            if re.search(rf'int {sty}_android_{x}\b', s) or not re.search(rf'int\[\] {sty}\b', s): continue
            m = re.search(rf'public static (?:final )?int {sty}_{x}\s*=\s*(\d+);', s)
            add.append(f'        public static final int {sty}_android_{x} = {m.group(1) if m else -1};')
        if add:
            i = s.index('public static final class styleable {') + len('public static final class styleable {')
            s = s[:i] + '\n' + '\n'.join(add) + s[i:]; open(rj, 'w').write(s)
