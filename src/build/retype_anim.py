# Moves the anim type of target/magicbattlelite.ap_ from 0x7f0d (res-anim/values/public.xml) to
# R.java's 0x7f01, which aapt 1 keeps for attr ("First type is not attr!"). The app defines no
# attr, so type 1 holds only an empty attr spec: it is dropped, the anim chunks take id 1 and the
# two type names swap places.
import struct, sys, zipfile

path = sys.argv[1]
FROM, TO = 0x0d, 0x01
with zipfile.ZipFile(path) as z:
	entries = [(i, z.read(i.filename)) for i in z.infolist()]
b = bytearray(dict((i.filename, d) for i, d in entries)['resources.arsc'])
pkg = struct.unpack_from('<H', b, 2)[0]
pkg += struct.unpack_from('<I', b, pkg + 4)[0]  # past the global string pool
start = pkg + struct.unpack_from('<H', b, pkg + 2)[0]
# type names: 4-byte names in a UTF-8 pool, swapped in place
pool = pkg + struct.unpack_from('<I', b, pkg + 268)[0]
count, flags, strings = struct.unpack_from('<I4xII', b, pool + 8)
assert flags & 0x100
for i in range(count):
	at = pool + strings + struct.unpack_from('<I', b, pool + 28 + 4 * i)[0] + 2
	name = bytes(b[at:at + 4])
	if name in (b'attr', b'anim'):
		b[at:at + 4] = b'anim' if name == b'attr' else b'attr'
# type spec (0x202) and type (0x201) chunks
at = start
while at < len(b):
	kind, size = struct.unpack_from('<H2xI', b, at)
	if kind in (0x201, 0x202) and b[at + 8] == TO:
		assert struct.unpack_from('<I', b, at + 12)[0] == 0, 'attr is not empty'
		del b[at:at + size]
		struct.pack_into('<I', b, pkg + 4, struct.unpack_from('<I', b, pkg + 4)[0] - size)
		continue
	if kind in (0x201, 0x202) and b[at + 8] == FROM:
		b[at + 8] = TO
	at += size
struct.pack_into('<I', b, 4, len(b))
with zipfile.ZipFile(path, 'w') as z:
	for info, data in entries:
		z.writestr(info, bytes(b) if info.filename == 'resources.arsc' else data)
