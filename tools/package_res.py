#!/usr/bin/env python3
"""Packages the manifest and res/ into target/autoclicker.ap_ with the ids that R.java gives.

R.java starts its types at 0x7f01 (drawable) because the app has no attr resources, but Debian's
aapt always puts the attr type first. So aapt builds a copy of res/ whose public.xml has every
type id raised by one, and this script then drops the empty attr type from resources.arsc and
lowers every type id and every reference to the app's own resources by one.
"""
import os, re, shutil, struct, subprocess, sys, zipfile

FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'
REF = re.compile(rb'\x08\x00\x00[\x01\x02](..)([\x02-\x7e])\x7f', re.S)


def lower_refs(data):
    # A Res_value holding a reference to 0x7fTTEEEE becomes 0x7f(TT-1)EEEE.
    return REF.sub(lambda m: m.group(0)[:6] + bytes([m.group(2)[0] - 1]) + b'\x7f', data)


def drop_first_string(pool):
    hdr_size, size, count, styles, flags, start, _ = struct.unpack_from('<HIIIIII', pool, 2)
    offs = struct.unpack_from('<%dI' % count, pool, hdr_size)
    data = pool[start:size]
    ends = list(offs[1:]) + [len(data)]
    strings = [data[offs[i]:ends[i]] for i in range(1, count)]
    new_offs, body = [], b''
    for s in strings:
        new_offs.append(len(body))
        body += s
    body += b'\0' * (-len(body) % 4)
    start = hdr_size + 4 * len(strings)
    out = struct.pack('<HHIIIIII', 1, hdr_size, start + len(body), len(strings), 0, flags, start, 0)
    return out + struct.pack('<%dI' % len(strings), *new_offs) + body


def fix_arsc(arsc):
    tbl_hdr = struct.unpack_from('<H', arsc, 2)[0]
    pos, chunks = tbl_hdr, []
    while pos < len(arsc):
        typ, hsz, size = struct.unpack_from('<HHI', arsc, pos)
        chunk = arsc[pos:pos + size]
        if typ == 0x0200:
            chunk = fix_package(chunk)
        chunks.append(chunk)
        pos += size
    body = b''.join(chunks)
    return struct.pack('<HHI', 2, tbl_hdr, tbl_hdr + len(body)) + arsc[8:tbl_hdr] + body


def fix_package(pkg):
    hsz = struct.unpack_from('<H', pkg, 2)[0]
    type_off, last_type, key_off = struct.unpack_from('<III', pkg, 268)
    header = bytearray(pkg[:hsz])
    type_pool = pkg[type_off:key_off]
    rest = pkg[key_off:]
    key_size = struct.unpack_from('<I', rest, 4)[0]
    parts = [drop_first_string(type_pool), rest[:key_size]]
    pos = key_size
    while pos < len(rest):
        typ, _, size = struct.unpack_from('<HHI', rest, pos)
        chunk = bytearray(rest[pos:pos + size])
        pos += size
        if typ in (0x0201, 0x0202):
            if chunk[8] == 1:
                continue  # the empty attr type
            chunk[8] -= 1
        parts.append(bytes(chunk))
    struct.pack_into('<III', header, 268, hsz, last_type - 1, hsz + len(parts[0]))
    body = b''.join(parts)
    struct.pack_into('<I', header, 4, hsz + len(body))
    return bytes(header) + body


def main(project):
    res, target = os.path.join(project, 'src/main/res'), os.path.join(project, 'target')
    shifted = os.path.join(target, 'res-shifted')
    shutil.rmtree(shifted, ignore_errors=True)
    shutil.copytree(res, shifted)
    public = os.path.join(shifted, 'values/public.xml')
    with open(public) as f:
        text = f.read()
    text = re.sub(r'id="0x7f([0-9a-f]{2})', lambda m: 'id="0x7f%02x' % (int(m.group(1), 16) + 1), text)
    with open(public, 'w') as f:
        f.write(text)
    raw = os.path.join(target, 'shifted.ap_')
    subprocess.run(['aapt', 'package', '-f', '-M', os.path.join(project, 'src/main/AndroidManifest.xml'),
                    '-S', shifted, '-I', FRAMEWORK, '-F', raw], check=True)
    out = os.path.join(target, 'autoclicker.ap_')
    with zipfile.ZipFile(raw) as zin, zipfile.ZipFile(out, 'w') as zout:
        for info in zin.infolist():
            data = zin.read(info)
            if info.filename == 'resources.arsc':
                data = lower_refs(fix_arsc(data))
            elif info.filename.endswith('.xml'):
                data = lower_refs(data)
            zout.writestr(info, data)


if __name__ == '__main__':
    main(sys.argv[1] if len(sys.argv) > 1 else '.')
